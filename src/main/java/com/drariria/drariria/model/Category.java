package com.drariria.drariria.model;

/**
 * A rent category of the server's list, with its name in each language. hideFieldsId tells the
 * rent form which inputs do not apply to the category.
 */
public class Category {

    private int id;
    private String nameEn;
    private String nameBn;
    private String nameHi;
    private int hideFieldsId;

    public Category(int id, String nameEn, String nameBn, String nameHi, int hideFieldsId) {
        this.id = id;
        this.nameEn = nameEn;
        this.nameBn = nameBn;
        this.nameHi = nameHi;
        this.hideFieldsId = hideFieldsId;
    }

    public int getId() {
        return id;
    }

    public String getNameEn() {
        return nameEn;
    }

    public String getNameBn() {
        return nameBn;
    }

    public String getNameHi() {
        return nameHi;
    }

    public int getHideFieldsId() {
        return hideFieldsId;
    }
}

/*
 * Collects category, month, location and price bounds in a dialog and reruns the search on the map
 * or home fragment that opened it. fromMap is read in onCreateView, so the caller must set it
 * before the view is created, and it hides the location field. On apply, the inputs are turned
 * into numbers and a category id and passed to loadRents of the fragment found by its tag. If
 * neither flag is set, the dialog only closes. A category equal to the placeholder text is sent as
 * id 0, and month position 0 is sent as 0.
 */
package com.drariria.drariria.fragments;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import com.drariria.drariria.AppDataManager;
import com.drariria.drariria.AppDatabase;
import com.drariria.drariria.R;
import com.drariria.drariria.Utils;

public class FilterFragment extends DialogFragment {

    ImageButton closeButton;
    TextView okButton;
    Spinner categorySpinner;
    Spinner monthSpinner;
    EditText locationInput;
    EditText priceMinInput;
    EditText priceMaxInput;
    LinearLayout locationLayout;
    boolean fromMap;
    boolean fromHome;
    /**
     * The spinner position itself is sent as the month. For example, choosing the third entry
     * sends 2, and with no choice 0 is sent.
     */
    int selectedMonth = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_filter, container, false);

        closeButton = view.findViewById(R.id.btnFilterClose);
        okButton = view.findViewById(R.id.btnFilterOk);
        locationInput = view.findViewById(R.id.etFilterLocation);
        priceMinInput = view.findViewById(R.id.etFilterPriceMin);
        priceMaxInput = view.findViewById(R.id.etFilterPriceMax);
        categorySpinner = view.findViewById(R.id.spinnerFilterCategory);
        monthSpinner = view.findViewById(R.id.spinnerFilterMonth);
        locationLayout = view.findViewById(R.id.layoutFilterLocation);

        // The map filters by its visible area, so the location field is hidden there
        if (fromMap) {
            locationLayout.setVisibility(View.GONE);

        }

        ArrayAdapter<String> categoryDataAdapter = new ArrayAdapter<String>(
                getContext(), R.layout.spinner_category_item,
                AppDataManager.getInstance().getCategoryNames(getContext())
        );
        categorySpinner.setAdapter(categoryDataAdapter);
        // Position 0 starts the spinner on the first category name, which onApplyClicked treats as
        // "no category" when its text equals the category string.
        categorySpinner.setSelection(0);

        ArrayAdapter<String> monthDataAdapter = new ArrayAdapter<String>(
                getContext(), R.layout.spinner_category_item,
                AppDataManager.getInstance().getMonthNames(getContext())
        );
        monthSpinner.setAdapter(monthDataAdapter);
        monthSpinner.setSelection(0);
        // Only onItemSelected updates selectedMonth; when nothing is selected the last position is
        // kept.
        monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView, View view, int i, long l) {
                selectedMonth = i;
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {

            }
        });

        okButton.setOnClickListener(view1 -> onApplyClicked(view1));
        closeButton.setOnClickListener(view1 -> onCloseClicked(view1));

        return view;
    }

    private void onCloseClicked(View view) {
        Utils.hideKeyboard(getActivity());
        dismiss();
    }

    private void onApplyClicked(View view) {
        Utils.hideKeyboard(getActivity());

        // An empty field becomes 0; non-numeric or too-large input is named and the dialog stays
        // open.
        int priceMin;
        int priceMax;
        try {
            // Example: "" gives 0, "1500" gives 1500, and "15a" or "3000000000" throws
            // NumberFormatException, which shows the invalid-price toast.
            priceMin = priceMinInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(priceMinInput.getText().toString());
            priceMax = priceMaxInput.getText().toString().isEmpty() ? 0 : Integer.parseInt(priceMaxInput.getText().toString());
        } catch (NumberFormatException e) {
            Utils.showToast(getContext(), getString(R.string.invalid_price));
            return;
        }
        // The selected text is compared with the placeholder string. On a match the id is 0;
        // otherwise the database maps the name back to its category id.
        int categoryId = categorySpinner.getSelectedItem().toString().equals(getString(R.string.category)) ? 0 :
                AppDatabase.getInstance(getContext()).getCategoryIdByName(categorySpinner.getSelectedItem().toString());



        if (fromMap) {
            // The cast assumes the fragment with this tag is a SearcherMapFragment. Old markers
            // are cleared before loadRents adds the new results.
            SearcherMapFragment mapFragment = (SearcherMapFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SearcherMapFragment");
            mapFragment.map.clear();
            mapFragment.loadRents(categoryId, locationInput.getText().toString(), priceMin, priceMax, selectedMonth);
        } else if (fromHome) {
            SearcherHomeFragment homeFragment = (SearcherHomeFragment) getActivity().getSupportFragmentManager().findFragmentByTag("SearcherHomeFragment");
            // The home list is emptied and redrawn before the new load starts, so old results are
            // gone while it runs.
            homeFragment.rents.clear();
            homeFragment.refreshList();
            homeFragment.loadRents(categoryId, locationInput.getText().toString(), priceMin, priceMax, selectedMonth, false);
        }

        // The dialog closes right after the reload starts; nothing waits for the load to finish.
        dismiss();
    }
}

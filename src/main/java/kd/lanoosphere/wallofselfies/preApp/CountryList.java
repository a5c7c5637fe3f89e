/*
 * Turns the platform's ISO country codes into a sorted list of localized country names and shows
 * it as a single-choice list. The caller's current pick, if it is in the list, is checked and
 * scrolled to. A tap returns that name and closes the screen. The same list object backs both the
 * adapter and onItemClick, so a tapped row's position indexes straight into it.
 */
package kd.lanoosphere.wallofselfies.preApp;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

/**
 * Lets the user pick a country; answers RESULT_OK with its name under "countryPicked".
 */
public class CountryList extends ActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Deduplicated, sorted display names; row i of the ListView is element i here, which
     * onItemClick depends on.
     */
    private List<String> countries;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_country_list);

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });
        // The right-hand toolbar button has no use on this screen, so it is removed from the
        // layout.
        toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.GONE);
        ((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(R.string.country_list_title);

        // the platform's country names, without empties and duplicates, sorted
        Set<String> names = new LinkedHashSet<String>();
        // Each code becomes a Locale with only a country part, whose name comes out in the
        // device's default language. The LinkedHashSet drops a name that a second code repeats.
        for (String code : Locale.getISOCountries()) {
            String name = new Locale("", code).getDisplayCountry();
            if (name != null && name.length() > 0)
                names.add(name);
        }
        countries = new ArrayList<String>(names);
        // Collator compares by the default locale's rules, so a name starting with an accented
        // letter sorts near its plain letter rather than after Z as plain String order would put
        // it.
        Collections.sort(countries, Collator.getInstance());

        ListView lvCountries = (ListView) findViewById(R.id.lv_country_list);
        lvCountries.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        lvCountries.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_single_choice, countries));
        lvCountries.setOnItemClickListener(this);

        // The previous pick is matched by exact text. A name saved in another language, or one not
        // in the list, gives -1 and nothing is checked.
        String countryPicked = getIntent().getStringExtra(WoSDatas.countryListIntentKey);
        if (countryPicked != null) {
            int index = countries.indexOf(countryPicked);
            if (index >= 0) {
                lvCountries.setItemChecked(index, true);
                // setItemChecked only marks the row; setSelection scrolls the list so the marked
                // row is visible on opening.
                lvCountries.setSelection(index);
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent data = new Intent();
        // position comes from the adapter built over countries, so it is always a valid index into
        // it.
        data.putExtra(WoSDatas.countryListIntentKey, countries.get(position));
        setResult(RESULT_OK, data);
        finish();
    }
}

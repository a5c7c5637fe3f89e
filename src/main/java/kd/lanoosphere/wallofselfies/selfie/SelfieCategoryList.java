/*
 * Receives a picture Uri under "picturePath", lists the categories held in WOS.categories, and on
 * a tap opens SubmitSelfie with that Uri and the chosen category id. Whatever SubmitSelfie returns
 * under closeAllRequestCode, this screen then reports RESULT_OK to its caller and finishes. The
 * toolbar back button instead reports RESULT_CANCELED.
 */
package kd.lanoosphere.wallofselfies.selfie;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.koushikdutta.ion.Ion;

import java.util.List;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.Category;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

public class SelfieCategoryList extends ActionBarActivity implements AdapterView.OnItemClickListener {

    /**
     * Same list object as WOS.categories, not a copy, and both the adapter and onItemClick index
     * into it, so a ListView position maps directly to a list index.
     */
    private List<Category> categories;
    private Uri uri;

    private ListView lv;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_selfie_category_list);

        this.categories = WOS.categories;
        // Null if the caller sent no "picturePath" extra, and it is forwarded to SubmitSelfie
        // unchanged either way.
        uri = getIntent().getParcelableExtra("picturePath");

        Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);

        toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                setResult(RESULT_CANCELED);
                finish();
            }
        });

        TextView tv = (TextView) toolbar.findViewById(R.id.tv_tb_title);
        // The title resource is parsed as HTML, so any markup in it is rendered rather than shown
        // literally.
        tv.setText(Html.fromHtml(getResources().getString(R.string.cat_list_title)));

        setSupportActionBar(toolbar);

        lv = (ListView) findViewById(R.id.lv_cat_list);
        lv.setAdapter(new CategoryListAdapter());
        lv.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Looks the category up by position rather than by id, since the adapter reports 0 as the
        // id of every row.
        Category selected = categories.get(position);

        Intent i = new Intent(SelfieCategoryList.this, SubmitSelfie.class);
        i.putExtra("picturePath", uri);
        i.putExtra("submitSelfie", selected.getId());
        startActivityForResult(i, WoSDatas.closeAllRequestCode);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // resultCode is not checked, so any return from SubmitSelfie, including a cancel, closes
        // this screen and hands RESULT_OK to its caller.
        if (requestCode == WoSDatas.closeAllRequestCode) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private class CategoryListAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return categories.size();
        }

        @Override
        public Category getItem(int position) {
            return categories.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every row gets the same constant id, and nothing in this class reads it.
            return 0L;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LayoutInflater inflater = LayoutInflater.from(SelfieCategoryList.this);

            Holder holder;
            Category current = getItem(position);

            // A row is inflated only when the ListView has none to recycle, and the Holder stored
            // as its tag spares recycled rows the findViewById lookups.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.item_category, parent, false);

                holder = new Holder();
                holder.ivCat = (ImageView) convertView.findViewById(R.id.iv_cat_list_category);
                holder.tvCat = (TextView) convertView.findViewById(R.id.tv_cat_list_category);

                convertView.setTag(holder);
            } else {
                holder = (Holder) convertView.getTag();
            }

            // The image URL is WoSDatas.urlBase joined with the cover's "thumb" entry, and each
            // bind starts a new Ion load into the row's ImageView, including rows that were
            // recycled.
            Ion.with(holder.ivCat)
                    .load(WoSDatas.urlBase + current.getCover().get("thumb"));
            holder.tvCat.setText(current.getName());
            return convertView;
        }

        private class Holder {
            ImageView ivCat;
            TextView tvCat;
        }

    }

}

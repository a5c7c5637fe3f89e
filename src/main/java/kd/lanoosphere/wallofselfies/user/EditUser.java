/*
 * Lets the signed-in user, held in WOS.user, edit display name, email, country, city, password and
 * avatar, and sends the changes to the server. onCreate fills the fields from WOS.user and the
 * stored preferences, then keeps the save button hidden until afterTextChanged or onActivityResult
 * reports an edit. Pressing save runs checkInput, which validates, starts EditAccountTask to PATCH
 * the account and, when the avatar holds an image, calls sendSelfie to upload it. The avatar file
 * that sendSelfie writes to the cache directory is deleted in onDestroy. Disconnecting clears the
 * preferences and WOS.user and restarts at the login choice.
 */
package kd.lanoosphere.wallofselfies.user;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.HttpResponse;
import cz.msebera.android.httpclient.client.ClientProtocolException;
import cz.msebera.android.httpclient.client.HttpClient;
import cz.msebera.android.httpclient.client.methods.HttpPatch;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.entity.mime.MultipartEntityBuilder;
import cz.msebera.android.httpclient.impl.client.DefaultHttpClient;
import cz.msebera.android.httpclient.message.BasicHeader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import kd.lanoosphere.wallofselfies.Legals;
import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.User;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.camera.CameraPreviewActivity;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.preApp.CountryList;
import kd.lanoosphere.wallofselfies.preApp.LoginChoice;
import kd.lanoosphere.wallofselfies.uiElements.AvatarFrameLayout;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * This activity let the user edit its informations such as its account informations and avatar
 */
public class EditUser extends ActionBarActivity implements View.OnClickListener, TextWatcher {

    // the toolbar
    private Toolbar toolbar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_user);

        // The toolbar's back and right buttons both route to onClick; the right button is turned
        // into the save icon and starts invisible.
        toolbar = (Toolbar) findViewById(R.id.actionBar);
        toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);
        toolbar.findViewById(R.id.ib_tb_right).setOnClickListener(this);

        // set the image resource
        ((ImageButton) toolbar.findViewById(R.id.ib_tb_right)).setImageResource(R.drawable.ic_save);
        // hide the save icon
        toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.INVISIBLE);

        // set the title
        ((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(Html.fromHtml(getResources().getString(R.string.edit_user_title)));

        setSupportActionBar(toolbar);

        // WOS.user must be set before this activity opens, because its getters are dereferenced
        // below without a null check.
        User user = WOS.user;
        ((AvatarFrameLayout)findViewById(R.id.afl_edit_user_picture)).setUser(user);
        ((AvatarFrameLayout)findViewById(R.id.afl_edit_user_picture)).setOnClickListener(this);

        // Configure the info for the activity
        EditText etDisplayName = (EditText)findViewById(R.id.et_edit_user_display_name);
        EditText etEmail = (EditText)findViewById(R.id.et_edit_user_email);
        EditText etCity = (EditText)findViewById(R.id.et_edit_user_city);

        // The fields are filled before the text watchers are attached below, so prefilling does
        // not count as an edit and does not reveal the save button.
        etDisplayName.setText(user.getDisplayName());
        ((TextView)findViewById(R.id.tv_edit_user_username)).setText(user.getUsername());
        etEmail.setText(user.getEmail());

        // A country or location stored as the literal text "null" leaves its field empty;
        // getCountry and getLocation must not return null themselves, or equals throws.
        if(!user.getCountry().equals("null"))
            ((TextView)findViewById(R.id.tv_edit_user_country)).setText(user.getCountry());
        if(!user.getLocation().equals("null"))
            etCity.setText(user.getLocation());

        etDisplayName.addTextChangedListener(this);
        etEmail.addTextChangedListener(this);
        etCity.addTextChangedListener(this);


        // An empty stored password, including a missing key, hides the whole password section;
        // checkInput then skips password validation and passes an empty password, which
        // EditAccountTask leaves out of the request.
        SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
        String password = prefs.getString("prefPassword", "");

        EditText etPassword = (EditText)findViewById(R.id.et_edit_user_password);
        if(password.length() == 0) {
            findViewById(R.id.ll_edit_user_password).setVisibility(View.GONE);
        }
        else{
            // Both password fields are prefilled with the same value so they match at first; the
            // watcher is added only after setText, so the prefill is not treated as an edit.
            etPassword.setText(password);

            etPassword.addTextChangedListener(this );
            ((EditText)findViewById(R.id.et_edit_user_confirm_pass)).setText(password);
        }

        // The country, disconnect and legal rows all route to onClick, which dispatches by view
        // id.
        findViewById(R.id.afl_edit_user_picture).setOnClickListener(this);
        findViewById(R.id.rl_edit_user_country).setOnClickListener(this);
        findViewById(R.id.rl_edit_user_disconnect).setOnClickListener(this);
        findViewById(R.id.rl_edit_user_legals).setOnClickListener(this);

        // Entry animation; the toolbar back button plays the reverse pair after onBackPressed.
        overridePendingTransition(R.anim.top_in, R.anim.bottom_out);
    }

    /**
     * Consult the input in the input fields (display name, username, email, city, password) and save it in the database
     */
    private void checkInput(){
        // take the value of the edit texts
        String displayName = ((EditText)this.findViewById(R.id.et_edit_user_display_name)).getText().toString();
        // The username comes from a TextView that onCreate fills from the user, so it is sent
        // unchanged but is still validated.
        String username = ((TextView)this.findViewById(R.id.tv_edit_user_username)).getText().toString();
        String email = ((EditText)this.findViewById(R.id.et_edit_user_email)).getText().toString();
        String password = ((EditText)this.findViewById(R.id.et_edit_user_password)).getText().toString();
        String confirmPass = ((EditText)this.findViewById(R.id.et_edit_user_confirm_pass)).getText().toString();
        String errorString = "";

        // check for each field for errors
        if(displayName.length() < 3){
            // Each failing check appends its message plus a newline and tints its icon red, while
            // a passing check clears the tint, so a second save reflects fixed fields; for example
            // a display name "Al" has length 2 and fails.
            errorString+= getResources().getString(R.string.error_account_display_name) + '\n';
            ((ImageView)findViewById(R.id.iv_edit_user_display_name)).setColorFilter(Color.RED);
        }
        else{
            ((ImageView)findViewById(R.id.iv_edit_user_display_name)).setColorFilter(null);
        }
        if(username.length() < 3){
            errorString+= getResources().getString(R.string.error_account_username) + '\n';
            ((ImageView)findViewById(R.id.iv_edit_user_username)).setColorFilter(Color.RED);
        }
        else{
            ((ImageView)findViewById(R.id.iv_edit_user_username)).setColorFilter(null);
        }
        // The empty test short-circuits, so checkEmail only ever sees non-empty text.
        if(email.length() == 0 || !WoShHelper.checkEmail(email)){
            errorString+= getResources().getString(R.string.error_account_email) + '\n';
            ((ImageView)findViewById(R.id.iv_edit_user_email)).setColorFilter(Color.RED);
        }
        else{
            ((ImageView)findViewById(R.id.iv_edit_user_email)).setColorFilter(null);
        }
        // Password rules apply only when the section is shown; a hidden section means no stored
        // password and an empty field.
        if(findViewById(R.id.ll_edit_user_password).getVisibility() != View.GONE) {
            // Requires at least 3 characters and an exact match with the confirmation; for example
            // "abc" with "abd" fails and turns both fields' text red.
            if (password.length() < 3 || !password.equals(confirmPass)) {
                errorString += getResources().getString(R.string.error_account_password) + '\n';
                ((ImageView) findViewById(R.id.iv_edit_user_password)).setColorFilter(Color.RED);

                ((EditText) findViewById(R.id.et_edit_user_password)).setTextColor(Color.RED);
                ((EditText) findViewById(R.id.et_edit_user_confirm_pass)).setTextColor(Color.RED);
            } else {
                ((ImageView) findViewById(R.id.iv_edit_user_password)).setColorFilter(null);
                ((EditText) findViewById(R.id.et_edit_user_password)).setTextColor(Color.BLACK);
                ((EditText) findViewById(R.id.et_edit_user_confirm_pass)).setTextColor(Color.BLACK);
            }
        }

        // Only a fully valid form is saved. The account PATCH runs in the background and
        // sendSelfie starts right after it, so the two requests run concurrently and the upload
        // does not wait for the account result.
        if(errorString.length() == 0){
            new EditAccountTask().execute(displayName, username, email, password);

            AvatarFrameLayout afl = (AvatarFrameLayout)findViewById(R.id.afl_edit_user_picture);
            if(afl.getImage() != null) {
                Log.d("SendSelfie", "getImage");
                sendSelfie();
            }
            else{
                Log.d("SendSelfie", "null");
            }
        }
        else{
            // All error messages appear together in one short toast, one per line.
            Toast.makeText(this, errorString, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onClick(View v) {
        // The avatar and country rows start activities whose results come back through
        // onActivityResult under the matching request codes.
        switch(v.getId()){
            case R.id.afl_edit_user_picture:
                Intent i = new Intent(this, CameraPreviewActivity.class);
                i.putExtra("CameraState","CameraAccount");
                startActivityForResult(i, WoSDatas.cameraRequestCode);
                break;
            case R.id.ib_tb_back:
                onBackPressed();

                // Called after onBackPressed so the exit uses bottom_in and top_out instead of the
                // default transition.
                overridePendingTransition(R.anim.bottom_in, R.anim.top_out);
                break;
            case R.id.ib_tb_right:
                // Saving always goes through validation; nothing is sent when any field fails.
                checkInput();

                break;
            case R.id.rl_edit_user_country:
                Intent intent = new Intent(this, CountryList.class);
                String countryPicked = ((TextView)findViewById(R.id.tv_edit_user_country)).getText().toString();
                // The current country is passed only when one is shown, under the same
                // countryPicked key that the result is read back from.
                if(countryPicked.length() > 0)
                    intent.putExtra("countryPicked", countryPicked);
                startActivityForResult(intent, WoSDatas.countryListRequestCode);
                break;
            case R.id.rl_edit_user_disconnect:
                SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();

                // clear removes every key in userPrefs, including the stored password, and apply
                // writes the change asynchronously.
                editor.clear().apply();

                WOS.user = null;

                Intent i2 = new Intent(this, LoginChoice.class);
                // NEW_TASK together with CLEAR_TASK empties the existing task, so back cannot
                // return to this activity once logged out.
                i2.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                startActivity(i2);

                break;
            case R.id.rl_edit_user_legals:
                startActivity(new Intent(this, Legals.class));
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results other than RESULT_OK, such as a cancelled camera or country list, change
        // nothing.
        super.onActivityResult(requestCode, resultCode, data);

        // coming back from camera
        if(requestCode==WoSDatas.cameraRequestCode && resultCode==RESULT_OK){
            // The camera activity returns the picture as a Uri under picturePath; data must be
            // non-null whenever the result is RESULT_OK.
            Uri picturePath = data.getParcelableExtra("picturePath");

            try {
                // set the picture taken in the avatar image view
                InputStream in = getContentResolver().openInputStream(picturePath);
                ((AvatarFrameLayout)findViewById(R.id.afl_edit_user_picture)).setImageBitmap(BitmapFactory.decodeStream(in));
                // If opening the stream fails, the avatar keeps its previous image, but the save
                // button is still revealed below.
                in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Show that the user modified one of the field
            if(toolbar.findViewById(R.id.ib_tb_right).getVisibility() == View.INVISIBLE)
                toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.VISIBLE);
        }
        // coming back from pick a country
        else if(requestCode==WoSDatas.countryListRequestCode && resultCode==RESULT_OK){
            // A null country name leaves the shown country unchanged, though the save button is
            // still revealed.
            String countryName = data.getStringExtra("countryPicked");

            if(countryName!= null){
                ((TextView)findViewById(R.id.tv_edit_user_country)).setText(countryName);
            }

            if(toolbar.findViewById(R.id.ib_tb_right).getVisibility() == View.INVISIBLE)
                toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        // when the changed text is the password, show or hide the confirm password input
        EditText etPassword = (EditText) findViewById(R.id.et_edit_user_password);
        // One watcher serves all the edited fields, so the password field is recognized by
        // comparing s with its current text rather than by view.
        if (s.toString().equals(etPassword.getText().toString())) {

            View separator = findViewById(R.id.separator_edit_user_confirm_pass);
            View etConfirmPass = findViewById(R.id.et_edit_user_confirm_pass);
            View llPassword = findViewById(R.id.ll_edit_user_password);
            // An empty password hides the confirmation input and its separator and gives the
            // section a top-and-bottom border; any text shows them again with a top-only border.
            if (s.length() == 0) {
                etConfirmPass.setVisibility(View.GONE);
                separator.setVisibility(View.GONE);
                llPassword.setBackgroundResource(R.drawable.bg_lines_top_bottom);
            } else {
                etConfirmPass.setVisibility(View.VISIBLE);
                separator.setVisibility(View.VISIBLE);
                llPassword.setBackgroundResource(R.drawable.bg_lines_top);
            }
        }

        // Show that the user modified one of the field
        if(toolbar.findViewById(R.id.ib_tb_right).getVisibility() == View.INVISIBLE)
            toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.VISIBLE);

    }

    /**
     * Async Task who save the edited information in the database
     */
    private class EditAccountTask extends AsyncTask<String, Void, Integer> {

        /**
         * Quick configuration before executing the async task
         */
        @Override
        protected void onPreExecute() {
            // Swaps the save button for the toolbar progress bar so save cannot be pressed again
            // while the request runs.
            super.onPreExecute();

            // hide the confirm button
            toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.GONE);
            // show the loading icon in the toolbar.
            toolbar.findViewById(R.id.pb_tb_right).setVisibility(View.VISIBLE);
        }

        /**
         * Tries to save the information to the database
         * @param params a list of information to save
         * @return 200 if it worked, null elsewhere.
         */
        @Override
        protected Integer doInBackground(String... params) {

            try {
                // Create a json for all the fields
                JSONObject jsonParams = new JSONObject();
                // params follow the order checkInput passes them: display name, username, email,
                // password.
                jsonParams.put("displayname", params[0]);
                jsonParams.put("username", params[1]);
                jsonParams.put("email", params[2]);
                // Only the SHA-256 output is sent. When the password section is hidden, params[3]
                // is empty and no password is sent, so the account keeps its own.
                if (params[3].length() > 0)
                    jsonParams.put("password", WoShHelper.toSHA256(params[3]));

                // Country and city are read from the views here rather than passed in; empty
                // values are left out of the JSON.
                String country = ((TextView)findViewById(R.id.tv_edit_user_country)).getText().toString();
                if( country.length() > 0)
                    jsonParams.put("country", country);

                String city = ((EditText)findViewById(R.id.et_edit_user_city)).getText().toString();
                if( city.length() > 0)
                    jsonParams.put("location", city);

                // The JSON body is encoded as UTF-8 and labelled application/json.
                StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
                entity.setContentType(new BasicHeader("Content-Type", "application/json"));

                HttpClient client = new DefaultHttpClient();
                // PATCH to the users URL plus the current user id, so only the fields placed in
                // the body are sent.
                HttpPatch patch = new HttpPatch(WoSDatas.urlUsers+"/"+WOS.user.getId());
                patch.setEntity(entity);

                // Include the authentification token
                patch.addHeader("Authorization", "Token token=\""+WOS.user.getToken()+"\"");
                patch.addHeader("Accept", "*/*");

                // A blocking network call, which is why this work runs in doInBackground.
                HttpResponse resp = client.execute(patch);

                BufferedReader rd = new BufferedReader(new InputStreamReader(resp.getEntity().getContent()));

                // Get the result
                StringBuffer result = new StringBuffer();
                String line = "";
                // readLine drops the line breaks, so the body is joined into a single line before
                // parsing.
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                rd.close();
                // A new client is created for each request, so its connection manager is shut down
                // once the body has been read.
                client.getConnectionManager().shutdown();

                // The body is parsed before the status is checked; a body that is not a JSON
                // object throws JSONException, so the task returns null without showing a dialog.
                JSONObject respJson = new JSONObject(result.toString());

                // all information well saved
                if(resp.getStatusLine().getStatusCode() == 200) {
                    // On 200 the response's user object replaces WOS.user, so later reads see the
                    // saved values.
                    WOS.user = new User(respJson.getJSONObject("user"));
                    // the next edit prefills, and sends again, the password just saved
                    SharedPreferences prefs = getSharedPreferences("userPrefs", MODE_PRIVATE);
                    // The key is rewritten only if a stored password already exists, so accounts
                    // without one do not gain an entry.
                    if (prefs.contains("prefPassword"))
                        prefs.edit().putString("prefPassword", params[3]).apply();

                    // 200 is the only non-null return, and onPostExecute shows the success toast
                    // only for it.
                    return 200;
                }
                else {
                    // A dialog can only be made on the main thread, not in doInBackground
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                    try {
                        // parse the error output for a better visual
                        AlertDialog.Builder builder = new AlertDialog.Builder(EditUser.this);
                        builder.setTitle("Error");
                        // formatCreateUserError turns the raw response body into the dialog
                        // message; any exception while building or showing the dialog is only
                        // logged.
                        builder.setMessage(WoShHelper.formatCreateUserError(result.toString()));
                        builder.setCancelable(true);
                        builder.setPositiveButton("OK", null);
                        builder.create().show();
                    }
                    catch(Exception e2){
                        e2.printStackTrace();
                    }
                        }
                    });
                }

            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (UnsupportedEncodingException e1) {
                e1.printStackTrace();
            } catch (ClientProtocolException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            // Reached after a non-200 response or any caught exception; onPostExecute then shows
            // no toast.
            return null;
        }

        /**
         * Let the user now if it worked
         */
        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);
            if(result != null) {
                // Informs the user that the informations has been saved
                if (result == 200) {
                    Toast.makeText(EditUser.this, R.string.edit_user_success, Toast.LENGTH_SHORT).show();
                }
            }

            // after any result, stop the loading icon; the next edit shows the confirm button again
            toolbar.findViewById(R.id.ib_tb_right).setVisibility(View.INVISIBLE);
            // Whatever the result, the progress bar is removed and the save button becomes
            // INVISIBLE rather than GONE, because the edit handlers only reveal it from INVISIBLE.
            toolbar.findViewById(R.id.pb_tb_right).setVisibility(View.GONE);
        }
    }

    /**
     * Send the new avatar image of the user to the server
     */
    private void sendSelfie(){
        try {
            AvatarFrameLayout afl = (AvatarFrameLayout)findViewById(R.id.afl_edit_user_picture);
            // getImage must be non-null here; checkInput only calls this method after checking it.
            Bitmap bm = afl.getImage();
            // Writes the avatar as a JPEG at quality 100 to a fixed file in the cache directory,
            // overwriting any earlier one; onDestroy deletes the same path.
            File outputFile = new File(getCacheDir().getAbsolutePath() +"/cameraResultFile.jpg");
            FileOutputStream out = new FileOutputStream(outputFile);
            bm.compress(Bitmap.CompressFormat.JPEG, 100, out);
            out.flush();
            out.close();

            MultipartEntityBuilder builder = MultipartEntityBuilder.create();
            // Multipart form holding the image under file, category_id -1, the current user's id
            // and an empty comments field.
            builder.addBinaryBody("file", outputFile);
            builder.addTextBody("category_id", String.valueOf(-1));
            builder.addTextBody("user_id", WOS.user.getId());
            builder.addTextBody("comments", "");

            // Sent asynchronously through WoSClient; the response body is only logged and failures
            // only print their stack trace, so the user sees no outcome for the avatar upload.
            WoSClient.post(this, WoSDatas.urlSelfies, builder.build(), "multipart/form-data", new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    String content = new String(responseBody);
                    // Content
                    Log.d("content",content);
                }
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    error.printStackTrace();
                }

                @Override
                public void onFinish() {
                    super.onFinish();
                }
            });
        }
        catch(Exception e){
            // Any failure while writing the file or building the request is logged, and the upload
            // is skipped.
            e.printStackTrace();
        }

    }

    /**
     * Delete the image from the cache when leaving the activity
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Same path that sendSelfie writes to; deleting it here stops the cache from keeping the
        // last avatar after the activity ends.
        File imgFile = new File(this.getCacheDir().getAbsolutePath() +"/cameraResultFile.jpg");

        if(imgFile.exists()){
            imgFile.delete();
        }
    }
}

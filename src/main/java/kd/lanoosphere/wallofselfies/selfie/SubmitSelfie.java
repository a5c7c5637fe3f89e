/*
 * Lets the user add a comment to a picked picture and upload it to a category. onCreate reads the
 * picture URI and category id from the intent and shows the picture dimmed behind the form. The
 * submit button calls createSelfie, which posts the file, WOS.user's id, the category id and the
 * comment as a multipart request to WoSDatas.urlSelfies. Upload progress drives the progress bar,
 * and success returns RESULT_OK and closes the screen.
 */
package kd.lanoosphere.wallofselfies.selfie;

import android.app.Activity;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import cz.msebera.android.httpclient.Header;

import java.io.File;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.WOS;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

public class SubmitSelfie extends ActionBarActivity implements View.OnClickListener {

	private Uri uri;
	private ProgressBar pb;
	private String categoryId;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_submit_selfie);

		// The picturePath extra carries a Uri, read back as a parcelable; createSelfie later uses
		// its path as a file path.
		uri = getIntent().getParcelableExtra("picturePath");
		categoryId = getIntent().getStringExtra("submitSelfie");
		Toolbar toolbar = (Toolbar) findViewById(R.id.actionBar);
		toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);
		toolbar.findViewById(R.id.ib_tb_right).setOnClickListener(this);
		((ImageButton) toolbar.findViewById(R.id.ib_tb_right))
				.setImageResource(R.drawable.ic_cancel);
		((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(Html
				.fromHtml(getResources()
						.getString(R.string.submit_selfie_title)));
		setSupportActionBar(toolbar);
		findViewById(R.id.tv_submit_selfie_btn).setOnClickListener(this);
		// If the picture cannot be decoded, the error is only logged and the form shows no
		// background; submitting still reads the file from the URI.
		try {
			Bitmap result = MediaStore.Images.Media.getBitmap(
					getContentResolver(), uri);
			ImageView ivBg = ((ImageView) findViewById(R.id.iv_submit_selfie_bg));
			ivBg.setImageBitmap(result);
			ivBg.setAlpha(0.5f);
		} catch (Exception e) {
			e.printStackTrace();
		}

		pb = (ProgressBar) findViewById(R.id.pb_submit_selfie);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_submit_selfie_btn:
			createSelfie();
			break;
		case R.id.ib_tb_back:
			onBackPressed();
			break;
		case R.id.ib_tb_right:
			// The cancel button ends with the same RESULT_OK as a finished upload, so the result
			// code alone does not tell the caller which happened; back goes through onBackPressed
			// without setting a result.
			setResult(Activity.RESULT_OK);
			finish();
			break;
		default:
			break;
		}
	}

	private void createSelfie() {
		RequestParams params;
		try {
			params = new RequestParams();
			// Uses the URI's path as a local file path. A missing file throws here, before the
			// progress bar is shown, and the outer catch shows the error. WOS.user must already
			// be set.
			params.put("file", new File(uri.getPath()));
			params.put("user_id", WOS.user.getId());
			params.put("category_id", categoryId);
			params.put("comments",
					((EditText) findViewById(R.id.et_submit_selfie_descr))
							.getText().toString());
			pb.setVisibility(View.VISIBLE);
			WoSClient.post(WoSDatas.urlSelfies, params,
					new AsyncHttpResponseHandler() {

						@Override
						public void onProgress(long bytesWritten, long totalSize) {
							super.onProgress(bytesWritten, totalSize);
							// The maximum is reset from totalSize on every progress call, and both
							// longs are cast to int for the bar.
							pb.setMax((int) totalSize);
							pb.setProgress((int) bytesWritten);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							// The reply body is only logged; nothing in it is parsed.
							String content = new String(responseBody);
							Log.d("content", content);
							setResult(Activity.RESULT_OK);
							finish();
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							// On failure the screen stays open, the progress bar goes and the
							// server's errors (or a generic text) are shown, so the user can tap
							// submit again.
							error.printStackTrace();
							pb.setVisibility(View.GONE);
							Toast.makeText(SubmitSelfie.this, WoShHelper.formatCreateUserError(responseBody == null ? null : new String(responseBody)), Toast.LENGTH_LONG).show();
						}
					});

		} catch (Exception e) {
			// Any exception while building the request shows its message; String.valueOf turns a
			// missing message into the text null.
			e.printStackTrace();
			Toast.makeText(this, String.valueOf(e.getLocalizedMessage()), Toast.LENGTH_LONG).show();
		}

	}
}

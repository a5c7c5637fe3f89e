/*
 * Shows the comments of one selfie in a list and lets the user post a new one. onCreate reads the
 * comment list and selfie id from the launching Intent, wires the toolbar, text field and send
 * icon, and binds the list to an inner adapter that reads the shared comments field on every call.
 * Tapping send posts JSON to the comment URL; on success, the feed of the returned selfie replaces
 * comments and the adapter is told to refresh. The isSending flag blocks a second post until the
 * first request answers. Comment text is rendered from HTML, and each link in it opens the search
 * screen with the link's URL as the query.
 */
package kd.lanoosphere.wallofselfies.selfie;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.text.Editable;
import android.text.Html;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.loopj.android.http.AsyncHttpResponseHandler;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;
import cz.msebera.android.httpclient.message.BasicHeader;
import cz.msebera.android.httpclient.protocol.HTTP;

import java.util.List;
import java.util.Locale;

import kd.lanoosphere.wallofselfies.R;
import kd.lanoosphere.wallofselfies.beans.Comment;
import kd.lanoosphere.wallofselfies.beans.Selfie;
import kd.lanoosphere.wallofselfies.helper.WoSClient;
import kd.lanoosphere.wallofselfies.helper.WoShHelper;
import kd.lanoosphere.wallofselfies.search.SearchActivity;
import kd.lanoosphere.wallofselfies.uiElements.AvatarFrameLayout;
import kd.lanoosphere.wallofselfies.data.WoSDatas;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfieDetailComments extends ActionBarActivity implements View.OnClickListener, TextWatcher {

    private Toolbar toolbar;
    private ListView lv;
    private EditText etComment;
    private ImageView ivSend;
    /**
     * Replaced as a whole on a successful post, never appended to; because the adapter reads this
     * field directly, calling notifyDataSetChanged after the reassignment is enough to show the
     * new list.
     */
    private List<Comment> comments;
    private String selfieId;
    /**
     * True from the send tap until the request's success or failure callback, so taps made while a
     * request is in flight are ignored.
     */
    private boolean isSending;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selfie_detail_comments);
        toolbar = (Toolbar) findViewById(R.id.actionBar);

        toolbar.findViewById(R.id.ib_tb_back).setOnClickListener(this);
        ((TextView) toolbar.findViewById(R.id.tv_tb_title)).setText(Html.fromHtml(WoShHelper.formatTitle(getResources().getString(R.string.selfie_detail_comment_title).toLowerCase())));
        setSupportActionBar(toolbar);

        // The launching Intent must carry this list, because the adapter calls comments.size() as
        // soon as the list is laid out.
        comments = (List<Comment>) getIntent().getSerializableExtra("selfieDetailComment");
        selfieId = getIntent().getStringExtra("selfieDetail");

        etComment = (EditText) findViewById(R.id.et_selfie_detail_comment_send);
        etComment.addTextChangedListener(this);
        ivSend = (ImageView) findViewById(R.id.iv_selfie_detail_comment_send);
        ivSend.setOnClickListener(this);

        lv = (ListView) findViewById(R.id.lv_selfie_comments);
        lv.setAdapter(new SelfieCommentsAdapter());

        // Slides this screen in from the right; the back button plays the reverse pair.
        overridePendingTransition(R.anim.right_in, R.anim.left_out);

        isSending = false;
    }

    public void onClick(View v) {
        if (v.getId() == R.id.ib_tb_back) {
            onBackPressed();
            overridePendingTransition(R.anim.left_in, R.anim.right_out);
        } else if (v.getId() == R.id.iv_selfie_detail_comment_send) {
            String text = etComment.getText().toString();
            // The text is not trimmed, so a field holding only spaces is still posted; an empty
            // field makes the tap just hide the soft keyboard.
            if (text.length() > 0) {
                if(!isSending) {
                    isSending = true;
                    postComment(text);
                }
            } else {
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);
            }
        }
    }

    private void postComment(String text) {
        final ProgressDialog dialog = new ProgressDialog(this, 0);
        dialog.setMessage("Sending...");
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        try {
            JSONObject jsonParams = new JSONObject();
            // Sends the country part of the default locale, not the language; for example, en_US
            // gives "US".
            jsonParams.put("lang", Locale.getDefault().getCountry());
            jsonParams.put("selfie", selfieId);
            jsonParams.put("text", text);

            // Encoded as UTF-8, so comment text that is not ASCII reaches the server intact.
            StringEntity entity = new StringEntity(jsonParams.toString(), "UTF-8");
            entity.setContentType(new BasicHeader(HTTP.CONTENT_TYPE, "application/json"));

            WoSClient.post(SelfieDetailComments.this, WoSDatas.urlComment, entity, "application/json", new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // On failure the dialog is closed and the flag is cleared so the user can
                    // retry; the typed text stays in the field.
                    throwable.printStackTrace();
                    dialog.dismiss();
                    isSending = false;
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    try {
                        // The server's answer must hold a "selfie" object; its feed becomes the
                        // full comment list shown.
                        JSONObject responseBody = new JSONObject(new String(bytes));
                        JSONObject selfieJSON = responseBody.getJSONObject("selfie");
                        Selfie selfie = new Selfie(selfieJSON);
                        comments = selfie.getFeed();

                        ((SelfieCommentsAdapter) lv.getAdapter()).notifyDataSetChanged();
                        // Clearing the field fires onTextChanged with length 0, which slides the
                        // icon back to its empty state.
                        etComment.setText("");
                        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                        imm.hideSoftInputFromWindow(etComment.getWindowToken(), 0);

                        dialog.dismiss();
                        isSending = false;
                    } catch (JSONException e) {
                        // A malformed response leaves the list unchanged but still closes the
                        // dialog and clears the flag.
                        e.printStackTrace();
                        dialog.dismiss();
                        isSending = false;
                    }

                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Only the moves from empty to one character and from any text to empty trigger an
        // animation. For example, typing "hi" animates at "h" and not at "i"; a paste that jumps
        // from 0 to 5 characters triggers nothing.
        if (s.length() == 1) {
            showSendButton();
        } else if (s.length() == 0) {
            hideSendButton();
        }
    }

    public void afterTextChanged(Editable s) {
    }

    private void showSendButton() {
        // Slides the icon up by its own measured height over 200 ms. The animation does not keep
        // its end position, so the view springs back into place as the send image is set.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, -ivSend.getMeasuredHeight());
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                ivSend.setImageResource(R.drawable.ic_send);
            }
        });
        ivSend.startAnimation(anim);
    }

    private void hideSendButton() {
        // The mirror of showSendButton: it slides down by the icon's height and then swaps in the
        // other image.
        TranslateAnimation anim = new TranslateAnimation(0, 0, 0, ivSend.getMeasuredHeight());
        anim.setDuration(200);
        anim.setAnimationListener(new Animation.AnimationListener() {
            public void onAnimationStart(Animation animation) {

            }

            public void onAnimationRepeat(Animation animation) {

            }

            public void onAnimationEnd(Animation animation) {
                ivSend.setImageResource(R.drawable.ic_cancel);
            }
        });
        ivSend.startAnimation(anim);
    }

    /**
     * Swaps a plain URL span for a ClickableSpan over the same range with the same flags. A tap
     * starts SearchActivity and passes the span's URL in the "searchActivity" extra, and the link
     * is drawn without an underline.
     */
    protected void makeLinkClickable(SpannableStringBuilder strBuilder, final URLSpan span) {
        int start = strBuilder.getSpanStart(span);
        int end = strBuilder.getSpanEnd(span);
        int flags = strBuilder.getSpanFlags(span);
        ClickableSpan clickable = new ClickableSpan() {
            public void onClick(View view) {
                String tag = span.getURL();
                Intent i = new Intent(SelfieDetailComments.this, SearchActivity.class);
                i.putExtra("searchActivity", tag);
                SelfieDetailComments.this.startActivity(i);
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }
        };
        // Start, end and flags are read before the old span is removed, because a removed span no
        // longer reports its range.
        strBuilder.setSpan(clickable, start, end, flags);
        strBuilder.removeSpan(span);
    }

    protected void setTextViewHTML(TextView text, String html) {
        CharSequence sequence = Html.fromHtml(html);
        SpannableStringBuilder strBuilder = new SpannableStringBuilder(sequence);
        // Collects every URL span across the whole parsed text so each one can be replaced in
        // place.
        URLSpan[] urls = strBuilder.getSpans(0, sequence.length(), URLSpan.class);
        for(URLSpan span : urls) {
            makeLinkClickable(strBuilder, span);
        }
        // These spans only react to taps because getView gives each comment view
        // LinkMovementMethod.
        text.setText(strBuilder);
    }

    /**
     * Reads the activity's comments field on every call instead of keeping its own copy, so
     * reassigning that field is seen on the next refresh.
     */
    private class SelfieCommentsAdapter extends BaseAdapter {

        public int getCount() {
            return comments.size();
        }

        public Comment getItem(int position) {
            return comments.get(position);
        }

        public long getItemId(int position) {
            // Every row reports id 0; the adapter does not declare stable ids.
            return 0;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            Holder holder;
            LayoutInflater inflater = LayoutInflater.from(SelfieDetailComments.this);

            Comment current = getItem(position);
            // A new row view is inflated only when there is none to recycle; its child views are
            // cached in a Holder tag so reused rows skip findViewById.
            if(convertView==null){
                convertView = inflater.inflate(R.layout.item_selfie_comments, parent, false);

                holder = new Holder();

                holder.flUser = (AvatarFrameLayout) convertView.findViewById(R.id.fl_selfie_comments_avatar_user);
                holder.tvUserDisplayName = (TextView) convertView.findViewById(R.id.tv_selfie_comments_user);
                holder.tvComment = (TextView) convertView.findViewById(R.id.tv_selfie_comments_comment);
                holder.tvDate = (TextView) convertView.findViewById(R.id.tv_selfie_comments_date);

                convertView.setTag(holder);

                // The view must be selected for the marquee to scroll; a repeat limit of -1 makes
                // single-line comments scroll without end.
                holder.tvComment.setSelected(true);
                holder.tvComment.setEllipsize(TextUtils.TruncateAt.MARQUEE);
                holder.tvComment.setSingleLine(true);
                holder.tvComment.setMarqueeRepeatLimit(-1);
                // Without this movement method the ClickableSpans built by makeLinkClickable would
                // not receive taps.
                holder.tvComment.setMovementMethod(LinkMovementMethod.getInstance());

            }else{
                holder = (Holder) convertView.getTag();
            }

            // Every field is rebound on each call, so a recycled row never shows data from its
            // previous position.
            holder.flUser.setUser(current.getUser());
            holder.tvUserDisplayName.setText(current.getUser().getDisplayName());
            setTextViewHTML(holder.tvComment, WoShHelper.formatComment(current.getText()));
            holder.tvDate.setText(WoShHelper.formatDate(current.getCreatedAt()));

            return convertView;
        }

        private class Holder {
            AvatarFrameLayout flUser;
            TextView tvUserDisplayName, tvComment, tvDate;
        }
    }
}

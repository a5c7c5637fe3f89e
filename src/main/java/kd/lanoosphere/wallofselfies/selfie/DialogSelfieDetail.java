/*
 * Builds a small action dialog for a selfie whose first entry reads either delete or report,
 * chosen by the boolean passed to getInstance and kept in the fragment arguments. Taps are
 * forwarded to a listener registered through setListener, and only the cancel entry closes the
 * dialog itself.
 */
package kd.lanoosphere.wallofselfies.selfie;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import kd.lanoosphere.wallofselfies.R;

public class DialogSelfieDetail extends DialogFragment implements View.OnClickListener {

    public interface DialogSelfieDetailListener {
        public void clickReport();

        public void clickShare();

        public void clickDelete();
    }

    /**
     * Bundle key for that boolean: getInstance writes it and onCreateDialog reads it back.
     */
    private static final String INTENT_KEY = "fromUser";

    private DialogSelfieDetailListener listener;
    private boolean fromUser;

    /**
     * Create instances through this factory, because onCreateDialog reads getArguments() without a
     * null check and needs the bundle set here.
     */
    public static DialogSelfieDetail getInstance(boolean fromUser) {
        DialogSelfieDetail d = new DialogSelfieDetail();
        Bundle args = new Bundle();
        args.putBoolean(DialogSelfieDetail.INTENT_KEY, fromUser);
        d.setArguments(args);
        return d;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // The flag is read here, before any click can arrive, so onClick picks the same callback
        // that the label shown to the user names.
        fromUser = getArguments().getBoolean(INTENT_KEY);

        View v = inflater.inflate(R.layout.dialog_selfie_detail, null);

        TextView tvDeleteReport = (TextView) v.findViewById(R.id.tv_dialog_selfie_detail_report_delete);
        if (fromUser) {
            tvDeleteReport.setText(R.string.selfie_detail_dialog_delete);
        } else {
            tvDeleteReport.setText(R.string.selfie_detail_dialog_report);
        }

        // One listener serves all three entries, and onClick tells them apart by view id.
        v.findViewById(R.id.tv_dialog_selfie_detail_report_delete).setOnClickListener(this);
        v.findViewById(R.id.tv_dialog_selfie_detail_share).setOnClickListener(this);
        v.findViewById(R.id.tv_dialog_selfie_detail_cancel).setOnClickListener(this);

        builder.setView(v);
        AlertDialog d = builder.create();
        // Touching outside the dialog closes it the same way the cancel entry does.
        d.setCanceledOnTouchOutside(true);

        return d;
    }

    public void setListener(DialogSelfieDetailListener listener) {
        this.listener = listener;
    }

    /**
     * Report, delete and share fire a callback but leave the dialog open, and while no listener is
     * set those taps do nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.tv_dialog_selfie_detail_report_delete) {
            if (listener != null) {
                if (fromUser) {
                    listener.clickDelete();
                } else {
                    listener.clickReport();
                }
            }
        } else if (v.getId() == R.id.tv_dialog_selfie_detail_share) {
            if (listener != null)
                listener.clickShare();
        } else if (v.getId() == R.id.tv_dialog_selfie_detail_cancel) {
            dismiss();
        }
    }
}

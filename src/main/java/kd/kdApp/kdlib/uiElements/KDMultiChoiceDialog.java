/*
 * Shows a dialog with a title, one tappable row for each given string with a separator after it,
 * and a cancel row, and reports taps to a listener the caller sets. getInstance stores the title
 * and items in the fragment's arguments, which onCreateDialog reads back when it builds the view,
 * so they are there again after the fragment is re-created. Each row carries its index as its tag,
 * and the shared onClick passes that index on together with the dialog; no tap dismisses the
 * dialog here.
 */
package kd.kdApp.kdlib.uiElements;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import kd.kdApp.kdlib.R;

// CLASS
public class KDMultiChoiceDialog extends DialogFragment implements View.OnClickListener {
    
    // CONST
    private static final String TITLE_INTENT_KEY = "title";
    private static final String ITEMS_INTENT_KEY = "items";
    
    // VAR
    private String[] items;
    /**
     * Not kept in the arguments. While it is null, taps on rows and on cancel do nothing.
     */
    private KDMultiChoiceDialogListener listener;
    
    // INIT
    public static KDMultiChoiceDialog getInstance(String title, String[] items) {
        KDMultiChoiceDialog d = new KDMultiChoiceDialog();
        
        Bundle args = new Bundle();
        args.putString(TITLE_INTENT_KEY, title);
        args.putStringArray(ITEMS_INTENT_KEY, items);
        d.setArguments(args);

        return d;
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        items = getArguments().getStringArray(ITEMS_INTENT_KEY);
        
        View v = inflater.inflate(R.layout.kdmultichoicedialog, (ViewGroup) getView(), false);
        
        String title = getArguments().getString(TITLE_INTENT_KEY);
        ((TextView)v.findViewById(R.id.tv_kdmcd_title)).setText(title);
        
        LinearLayout llItems = (LinearLayout)v.findViewById(R.id.kdmcd_ll_items);
        for (int i = 0; i < items.length; i++) {
            TextView item = (TextView) inflater.inflate(R.layout.kdmultichoicedialog_item, llItems, false);
            item.setText(items[i]);
            // The index is boxed to an Integer as the tag, and onClick unboxes it back into the
            // position.
            item.setTag(i);
            item.setOnClickListener(this);
            llItems.addView(item);
            llItems.addView(inflater.inflate(R.layout.separator, llItems, false));
        }
        
        v.findViewById(R.id.tv_kdmcd_cancel).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onClickCancel(getDialog());
                }
            }
        });
        
        builder.setView(v);
        AlertDialog d = builder.create();
        // A touch outside cancels the dialog without calling onClickCancel, which only the cancel
        // row calls.
        d.setCanceledOnTouchOutside(true);
        
        return d;
    }
    
    public void setListener(KDMultiChoiceDialogListener listener) {
        this.listener = listener;
    }
    
    // INTERFACES OBLIGATIONS
    public interface KDMultiChoiceDialogListener {
        public void onClick(Dialog d, int position);
        public void onClickCancel(Dialog dialog);
    }
    
    @Override
    public void onClick(View v) {
        int which = (int)v.getTag();
        if (listener != null) {
            listener.onClick(getDialog(), which);
        }
    }
}

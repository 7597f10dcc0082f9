// Stand-in for the MultiSpinner widget (not served by any registry): a working multi-choice spinner, members EcranMonCompte calls.
package cz.destil.settleup.gui;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.util.AttributeSet;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import java.util.ArrayList;
import java.util.List;

public class MultiSpinner extends Spinner {

    public interface MultiSpinnerListener {
        void onItemsSelected(boolean[] selected);
    }

    private List<String> items = new ArrayList<String>();
    private boolean[] selected = new boolean[0];
    private String allText = "";
    private MultiSpinnerListener listener;

    public MultiSpinner(Context context) {
        super(context);
    }

    public MultiSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Sets the choices and their initial state (missing entries unchecked), and shows the summary. */
    public void setItems(List<String> items, boolean[] initial, String allText, MultiSpinnerListener listener) {
        this.items = new ArrayList<String>(items);
        this.selected = new boolean[items.size()];
        if (initial != null) System.arraycopy(initial, 0, selected, 0, Math.min(initial.length, selected.length));
        this.allText = allText;
        this.listener = listener;
        refreshText();
    }

    /** One flag per item (an empty array before setItems). */
    public boolean[] getSelected() {
        return selected.clone();
    }

    @Override
    public boolean performClick() {
        if (items.isEmpty()) return true;
        new AlertDialog.Builder(getContext())
                .setMultiChoiceItems(items.toArray(new CharSequence[0]), selected,
                        new DialogInterface.OnMultiChoiceClickListener() {
                            public void onClick(DialogInterface d, int which, boolean isChecked) {
                                selected[which] = isChecked;
                            }
                        })
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    public void onDismiss(DialogInterface d) {
                        refreshText();
                        if (listener != null) listener.onItemsSelected(getSelected());
                    }
                })
                .show();
        return true;
    }

    /** Shows the checked items joined with ", ", the "all" text when every item is checked, nothing when none is. */
    private void refreshText() {
        StringBuilder text = new StringBuilder();
        boolean all = true;
        for (int i = 0; i < selected.length; i++) {
            if (!selected[i]) { all = false; continue; }
            if (text.length() > 0) text.append(", ");
            text.append(items.get(i));
        }
        String shown = all && selected.length > 0 ? allText : text.toString();
        setAdapter(new ArrayAdapter<String>(getContext(), android.R.layout.simple_spinner_item, new String[] {shown}));
    }
}

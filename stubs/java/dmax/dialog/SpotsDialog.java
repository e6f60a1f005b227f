// Stand-in for the SpotsDialog library's Builder API (only 0.7, without Builder, is served): a
// plain progress AlertDialog.
package dmax.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.ProgressBar;

public class SpotsDialog extends AlertDialog {

    private SpotsDialog(Context context, int theme) {
        super(context, theme);
        // This stub shows an indeterminate spinner, where the library draws its row of animated
        // spots.
        ProgressBar spinner = new ProgressBar(getContext());
        spinner.setIndeterminate(true);
        setView(spinner);
    }

    public static class Builder {

        private Context context;
        private int theme;

        public Builder setContext(Context context) {
            this.context = context;
            return this;
        }

        public Builder setTheme(int theme) {
            this.theme = theme;
            return this;
        }

        public AlertDialog build() {
            return new SpotsDialog(context, theme);
        }
    }
}

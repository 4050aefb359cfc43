/*
 * Builds the two rating UIs: an AlertDialog asking for a store review, and an indefinite Snackbar
 * holding a star bar. The current dialog and snackbar are kept in static fields so the click and
 * rating listeners can dismiss whichever was shown last, and each answer is reported through
 * ElateSDK's push methods.
 */
package omz.elate.mobile.sdk.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;

import omz.elate.mobile.sdk.ElateSDK;
import omz.elate.mobile.sdk.R;
import omz.elate.mobile.sdk.model.ColorScheme;

import org.json.JSONException;

public class DialogHelper {
    private static final int yesButtonId = R.id.bYes;
    private static final int noButtonId = R.id.bNo;

    /**
     * Replaced on each showDialog call and cleared after a button dismisses it.
     */
    private static Dialog dialog;
    /**
     * Assigned by createSnackbarLayout, which must run before the listeners or show can use it.
     */
    private static Snackbar snackbar;

    /**
     * The context must be an Activity: it is cast before display and used to start the store
     * activity.
     */
    public static void showDialog(final Context context, int layoutId, String message) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View layout = inflater.inflate(layoutId, null);

        View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (v.getId() == DialogHelper.yesButtonId) {
                    // Tries the market: scheme first and, when no app handles it, opens the
                    // store's web page instead.
                    try {
                        Uri uri = Uri.parse("market://details?id=" + context.getPackageName());
                        Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
                        context.startActivity(goToMarket);
                    } catch (ActivityNotFoundException e) {
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("http://play.google.com/store/apps/details?id=" + context.getPackageName())));
                    }
                    // In both branches, dismissal and the yes report come after the store has been
                    // opened.
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    ElateSDK.getInstance().pushYesToExternalRating();
                } else if (v.getId() == DialogHelper.noButtonId) {
                    if (dialog != null && dialog.isShowing()) {
                        dialog.dismiss();
                        dialog = null;
                    }

                    ElateSDK.getInstance().pushNoToExternalRating();
                }
            }
        };

        View yesButton = layout.findViewById(yesButtonId);
        View noButton = layout.findViewById(noButtonId);

        yesButton.setOnClickListener(listener);
        noButton.setOnClickListener(listener);

        TextView title = layout.findViewById(R.id.tvText);
        title.setText(message);

        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        // Not cancelable, so back presses and outside taps do not close it; only the two buttons
        // do.
        builder.setCancelable(false);
        builder.setView(layout);

        dialog = builder.create();
        // The dialog is created even when the activity is finishing, but shown only when it is
        // not.
        if (context != null && !((Activity) context).isFinishing()) {
            dialog.show();
        }


    }

    /**
     * Does nothing when no activity is bound.
     */
    public static void showInternalRating(final ElateSDK sdk, ColorScheme colors, String message) {
        final Activity activity = sdk.getActivity();
        if (activity != null) {
            // Must run first because it assigns the static snackbar used by the listeners and by
            // show below.
            Snackbar.SnackbarLayout sbLayout = createSnackbarLayout(activity);


            // Inflated against the content view for its layout parameters but not attached to it,
            // because it is added to the snackbar layout instead.
            View sbView = LayoutInflater.from(activity)
                    .inflate(R.layout.internal_dialog_layout, activity.findViewById(android.R.id.content), false);

            TextView text = sbView.findViewById(R.id.sb_text);

            RatingBar ratingBar = sbView.findViewById(R.id.ratingBar);
            Button actionButton = sbView.findViewById(R.id.sb_action);

            ratingBar.setOnRatingBarChangeListener(new RatingBar.OnRatingBarChangeListener() {
                @Override
                public void onRatingChanged(RatingBar ratingBar, float rating, boolean fromUser) {
                    // A rating is pushed only while the snackbar is showing, and the same change
                    // dismisses the snackbar.
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                        try {
                            sdk.pushInternalRatingResult(rating);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            actionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The no report is sent on every tap, whether or not the snackbar was still
                    // showing.
                    if (snackbar != null && snackbar.isShown()) {
                        snackbar.dismiss();
                    }
                    ElateSDK.getInstance().pushNoToInternalRating();
                }
            });

            text.setText(message);

            sbLayout.addView(sbView);

            snackbar.show();
        }
    }

    @NonNull
    private static Snackbar.SnackbarLayout createSnackbarLayout(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        // Anchors on the first child of the content view; LENGTH_INDEFINITE keeps the snackbar up
        // until a listener dismisses it.
        View contentView = content.getChildAt(0);
        snackbar = Snackbar.make(contentView, "", Snackbar.LENGTH_INDEFINITE);
        Snackbar.SnackbarLayout sbLayout = (Snackbar.SnackbarLayout) snackbar.getView();

        // hide the snackbar's own text view so only the custom layout is visible
        TextView tv = sbLayout.findViewById(R.id.snackbar_text);
        // The cast assumes the snackbar's text view sits in a LinearLayout; width 0 and weight 0
        // collapse it.
        LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) tv.getLayoutParams();

        lp.width = 0;
        lp.weight = 0;

        tv.setLayoutParams(lp);
        return sbLayout;
    }
}

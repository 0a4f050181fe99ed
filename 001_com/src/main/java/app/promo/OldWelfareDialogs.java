/*
 * Shows a one-time dialog built from JSON that saveOldDialogData stores in SPHelperTemp, with the
 * title1 field shown as the highlighted amount. showOldDialog reads the data, shows it and then
 * clears it. The static oldDialogShown flag blocks a second show while one is starting or open,
 * and the dialog's dismiss listener clears it. shouldShowOldDialog returns true for a logged-in
 * user while the flag is set or data is waiting.
 */
package app.promo;

import android.content.DialogInterface;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import com.vellelor.iReaderFree.R;
import com.torbedor.iReader.DB.SPHelperTemp;
import com.torbedor.iReader.app.APP;
import com.torbedor.iReader.plugin.PluginRely;
import com.torbedor.iReader.ui.view.widget.dialog.ZYDialog;

import org.json.JSONObject;

import app.util.StringUtil;

public class OldWelfareDialogs {

    /**
     * Set as soon as showing starts, and cleared by the dialog's dismiss listener or when no dialog is shown.
     */
    public static boolean oldDialogShown;

    /**
     * Returns the value passed in; the dismiss listener calls it.
     */
    public static boolean setOldDialogShown(boolean shown) {
        oldDialogShown = shown;
        return shown;
    }

    public static boolean shouldShowOldDialog() {
        if (!PluginRely.isLoginSuccess()) {
            return false;
        }
        // The data is cleared right after show, so while the dialog is open only this flag keeps
        // the result true.
        if (oldDialogShown) {
            return true;
        }
        String oldWelfareDataJson = SPHelperTemp.getInstance().getString("userOldWelfareDialogData", "");
        return !StringUtil.isEmpty(oldWelfareDataJson);
    }

    /**
     * Overwrites any earlier data; an empty string makes shouldShowOldDialog return false.
     */
    public static void saveOldDialogData(String data) {
        SPHelperTemp.getInstance().setString("userOldWelfareDialogData", data);
    }

    public static void showOldDialog() {
        // With no current activity the data stays in place for a later call.
        if (APP.getCurrActivity() == null || oldDialogShown) {
            return;
        }
        // Set before the data is read. If the data or title1 is empty, no dialog is created
        // and the flag is reset.
        oldDialogShown = true;

        String oldWelfareDataJson = SPHelperTemp.getInstance().getString("userOldWelfareDialogData", "");
        if (StringUtil.isEmpty(oldWelfareDataJson)) {
            oldDialogShown = false;
            return;
        }
        try {
            JSONObject dialogJson = new JSONObject(oldWelfareDataJson);
            String title1 = dialogJson.optString("title1", "");
            if (StringUtil.isEmpty(title1)) {
                oldDialogShown = false;
                // Data without title1 is dropped so it is not tried again.
                SPHelperTemp.getInstance().setString("userOldWelfareDialogData", "");
                return;
            }
            View contentView = LayoutInflater.from(APP.getCurrActivity())
                    .inflate(R.layout.user_welfare_old_dialog, null);
            final ZYDialog dlg = ZYDialog.newDialog(APP.getCurrActivity())
                    .setGravity(Gravity.CENTER)
                    .setBackgroundResource(R.color.transparent)
                    .setContent(contentView)
                    .setCanceledOnTouchOutside(true)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            // Both the close button and the main button call dismiss, which resets
                            // the flag here.
                            setOldDialogShown(false);
                        }
                    })
                    .create();
            contentView.findViewById(R.id.user_welfare_old_close).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            TextView tv_money = contentView.findViewById(R.id.user_welfare_old_money);
            // The amount is drawn in the wide number typeface.
            tv_money.setTypeface(PluginRely.getTypefaceNumberWide());
            tv_money.setText(title1);
            contentView.findViewById(R.id.user_welfare_old_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dlg.dismiss();
                }
            });
            // Data is cleared after show, or when an exception is thrown.
            dlg.show();
            // 清除数据，防止重复弹出对话框
            SPHelperTemp.getInstance().setString("userOldWelfareDialogData", "");
        } catch (Exception e) {
            // A parse or display failure clears both the flag and the data, so the same data is
            // not tried again.
            e.printStackTrace();
            oldDialogShown = false;
            SPHelperTemp.getInstance().setString("userOldWelfareDialogData", "");
        }
    }
}

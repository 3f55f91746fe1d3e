/*
 * Login form shown in an AlertDialog, with organization, user and password fields and OK, Cancel
 * and optional tourist buttons. OK and Enter in the password field both check the input through
 * preProcessOnLoginClick, which copies the values into the mStr fields. onLoginClick then either
 * runs LogonApabiTask in the background, which calls OnApabiLoginOk() on success, or, when
 * mNeedCompleteLogon is false, passes the URL and credentials straight to the four-argument
 * OnApabiLoginOk. The flags and stored values are read when showApabiLoginDlg builds the form, so
 * setters must be called before it to affect the next showing.
 */
package com.galvovex.apabi.reader.shuyuan;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginAssistant;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginRequest;
import com.galvovex.apabi.reader.shuyuan.interaction.ShuyuanLoginResponse;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.UIUtils;
import com.umeng.common.Log;

import java.util.ArrayList;

public class ShuyuanLoginDialog {
    /**
     * Fixed tourist credentials, written into the mStr fields by the tourist button.
     */
    public static final String ORGANIZATION = "mobilelib";

    public static final String USER_NAME = "mobile";

    public static final String PASSWORD = "mobile";

    /**
     * When false, showApabiLoginDlg adds no third (tourist) button.
     */
    private boolean mHasTouristButton = true;

    /**
     * When false, the organization row is hidden and preProcessOnLoginClick skips the organization
     * check, leaving mStrOrganization as it was.
     */
    private boolean mIsOrganizationVisiable = true;

    /**
     * When false, the organization and user fields get no key or click handlers and are set not
     * clickable; the password field is handled the same either way.
     */
    private boolean mIsOrganizationAndUserEditable = true;

    /**
     * The values in these three fields prefill the form on the next showing and are what the login
     * task sends. Constructors, setters, a valid submit and the tourist button all overwrite them.
     */
    private String mStrOrganization;

    private String mStrUser;

    private String mStrPwd;

    /**
     * Used only as an argument to the four-argument listener callback; LogonApabiTask does not
     * read it.
     */
    private String mBaseUrl;

    /**
     * Chooses the branch in onLoginClick: run the background login (true) or hand the credentials
     * to the listener (false).
     */
    private boolean mNeedCompleteLogon = true;

    private boolean mNeedSaveUserInfo = true;

    /**
     * A single dialog instance is reused. Each showApabiLoginDlg call gives it a new view, title
     * and buttons.
     */
    private AlertDialog mLoginDialog;

    private Context mContext;

    /**
     * Server message from a failed login. doInBackground sets it on the worker thread, and
     * onPostExecute shows it as a toast.
     */
    private String message;

    /**
     * OnApabiLoginOk() is called after the background login succeeds. The four-argument form is
     * called instead of any network work when completing the logon is turned off.
     */
    public interface OnApabiLoginListener {

        void OnApabiLoginOk();

        void OnApabiLoginFailed();

        void OnApabiLoginOk(String baseUrl, String strOrganization,
                String strUser, String strPwd);
    };

    private OnApabiLoginListener mOnApabiLoginListener;

    /**
     * Leaves the URL, organization and user null, so the form opens empty with focus on the
     * organization field.
     */
    public ShuyuanLoginDialog(Context context, OnApabiLoginListener listener,
            boolean hasTourist) {
        mContext = context;
        mLoginDialog = new AlertDialog.Builder(mContext).create();
        mOnApabiLoginListener = listener;
        mHasTouristButton = hasTourist;
        mIsOrganizationVisiable = true;
        mNeedCompleteLogon = true;
    }

    /**
     * Null or empty arguments are ignored, leaving the matching field null.
     */
    public ShuyuanLoginDialog(Context context, OnApabiLoginListener listener,
            boolean hasTourist, String baseUrl, String organization,
            String userName) {
        mContext = context;
        mLoginDialog = new AlertDialog.Builder(mContext).create();
        mOnApabiLoginListener = listener;
        mHasTouristButton = hasTourist;
        mIsOrganizationVisiable = true;
        mNeedCompleteLogon = true;

        if (baseUrl != null && baseUrl.length() != 0) {
            mBaseUrl = baseUrl;
        }
        if (organization != null && organization.length() != 0) {
            mStrOrganization = organization;
        }
        if (userName != null && userName.length() != 0) {
            mStrUser = userName;
        }
    }

    public void setEditable(boolean isEditable) {
        mIsOrganizationAndUserEditable = isEditable;
    }

    public boolean isEditable() {
        return mIsOrganizationAndUserEditable;
    }

    public void setOrganizationVisiable(boolean isVisiable) {
        mIsOrganizationVisiable = isVisiable;
    }

    public boolean isOrganizationVisiable() {
        return mIsOrganizationVisiable;
    }

    /**
     * Null or empty values are ignored, so these setters cannot clear a stored value.
     */
    public void setUserName(String userName) {
        if (userName != null && userName.length() != 0) {
            mStrUser = userName;
        }
    }

    public void setOrgnaization(String org) {
        if (org != null && org.length() != 0) {
            mStrOrganization = org;
        }
    }

    public void setBaseUrl(String baseUrl) {
        if (baseUrl != null && baseUrl.length() != 0) {
            mBaseUrl = baseUrl;
        }
    }

    public String getBaseUrl() {
        return mBaseUrl;
    }

    public void setNeedCompleteLogon(boolean need) {
        mNeedCompleteLogon = need;
    }

    public boolean isNeedCompleteLogon() {
        return mNeedCompleteLogon;
    }

    /**
     * Builds and shows the form. It inflates a fresh layout, prefills the stored organization and
     * user, wires focus, key and button handlers, and moves the cursor to the first field still
     * empty.
     */
    public void showApabiLoginDlg() {

        if (mLoginDialog == null) {
            mLoginDialog = new AlertDialog.Builder(mContext).create();
        }

        mLoginDialog.setTitle(R.string.dlg_login_title);
        RelativeLayout loginLayout = (RelativeLayout) mLoginDialog
                .getLayoutInflater().inflate(R.layout.apabi_login, null);
        mLoginDialog.setView(loginLayout);

        final EditText editOrganization = (EditText) loginLayout
                .findViewById(R.id.login_organization);
        final EditText editUser = (EditText) loginLayout
                .findViewById(R.id.apabi_login_user);
        final EditText editPwd = (EditText) loginLayout
                .findViewById(R.id.apabi_login_pwd);

        // Focus order loops: organization, then user, then password, then back to organization.
        editOrganization.setNextFocusDownId(R.id.apabi_login_user);
        editUser.setNextFocusDownId(R.id.apabi_login_pwd);
        editPwd.setNextFocusDownId(R.id.login_organization);
        ArrayList<View> views = new ArrayList<View>();
        editOrganization.addFocusables(views, View.FOCUS_FORWARD);
        editUser.addFocusables(views, View.FOCUS_FORWARD);
        editPwd.addFocusables(views, View.FOCUS_FORWARD);

        if (mIsOrganizationVisiable) {
            if (mStrOrganization != null && mStrOrganization.length() != 0) {
                editOrganization.setText(mStrOrganization);
            }
        } else {
            LinearLayout instituteLayout = (LinearLayout) loginLayout
                    .findViewById(R.id.apabi_login_institute_layout);
            instituteLayout.setVisibility(View.GONE);
        }

        if (mStrUser != null && mStrUser.length() != 0) {
            editUser.setText(mStrUser);
        }

        if (mIsOrganizationAndUserEditable) {
            // Enter or media-next on key down moves focus to the user field. Returning false lets
            // the key event carry on to its default handling.
            editOrganization.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (v.getId() == R.id.login_organization
                            && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        editUser.setCursorVisible(true);
                        editUser.setFocusable(true);
                        editUser.requestFocus();
                        editUser.setFocusableInTouchMode(true);
                        editUser.requestFocusFromTouch();
                    }
                    return false;
                }

            });

            editUser.setOnKeyListener(new View.OnKeyListener() {

                @Override
                public boolean onKey(View v, int keyCode, KeyEvent event) {
                    if (v.getId() == R.id.apabi_login_user
                            && (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_MEDIA_NEXT)
                            && event.getAction() == KeyEvent.ACTION_DOWN) {
                        editPwd.setCursorVisible(true);
                        editPwd.setFocusable(true);
                        editPwd.requestFocus();
                        editPwd.setFocusableInTouchMode(true);
                        editPwd.requestFocusFromTouch();
                    }
                    return false;
                }

            });

            editOrganization.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    editOrganization.setCursorVisible(true);
                    editOrganization.setFocusable(true);
                    editOrganization.requestFocus();
                    editOrganization.setFocusableInTouchMode(true);
                    editOrganization.requestFocusFromTouch();
                }

            });

            editUser.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    editUser.setCursorVisible(true);
                    editUser.setFocusable(true);
                    editUser.requestFocus();
                    editUser.setFocusableInTouchMode(true);
                    editUser.requestFocusFromTouch();
                }

            });
        } else {
            editOrganization.setClickable(false);
            editUser.setClickable(false);
        }

        editPwd.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                editPwd.setCursorVisible(true);
                editPwd.setFocusable(true);
                editPwd.requestFocus();
                editPwd.setFocusableInTouchMode(true);
                editPwd.requestFocusFromTouch();
            }

        });

        // AlertDialog buttons close the dialog after the click, so a failed check leaves only the
        // toast. preProcessOnLoginClick stores each value before checking the next one. For
        // example, organization "A" with an empty user saves "A" and stops, so the next showing
        // prefills "A".
        mLoginDialog.setButton(
                mContext.getText(R.string.btn_login_Ok),
                new AlertDialog.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideVirtualKeyboard(editPwd);
                        String strOrg = editOrganization.getText().toString();
                        String strUser = editUser.getText().toString();
                        String strPwd = editPwd.getText().toString();

                        if (preProcessOnLoginClick(strOrg, strUser, strPwd)) {
                            onLoginClick();
                        }
                    }
                });
        // Cancel only hides the keyboard; the stored values are kept.
        mLoginDialog.setButton2(
                mContext.getText(R.string.btn_login_Cancle),
                new AlertDialog.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        hideVirtualKeyboard(editPwd);
                    }
                });
        if (mHasTouristButton) {
            mLoginDialog.setButton3(
                    mContext.getText(R.string.btn_login_tourist),
                    new AlertDialog.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Overwrites the stored URL and credentials, so later dialogs show the
                            // tourist values. onLoginClick either runs the task or passes these
                            // credentials to the listener, depending on mNeedCompleteLogon.
                            mBaseUrl = "http://www.reader.example:80/mobilelib";
                            mStrOrganization = ORGANIZATION;
                            mStrUser = USER_NAME;
                            mStrPwd = PASSWORD;
                            hideVirtualKeyboard(editPwd);

                            // Skips preProcessOnLoginClick, so the tourist values are used even
                            // when the form fields are empty.
                            onLoginClick();
                        }
                    });
        }

        // Focus goes to the organization field if it is empty and visible, otherwise to the user
        // field if that is empty, otherwise to the password field when both are set. With the
        // organization hidden and null but the user set, none of the three branches matches.
        if ((mStrOrganization == null || mStrOrganization.length() == 0)
                && mIsOrganizationVisiable) {
            editOrganization.setCursorVisible(true);
            editOrganization.setFocusable(true);
            editOrganization.requestFocus();
            editOrganization.setFocusableInTouchMode(true);
            editOrganization.requestFocusFromTouch();
        } else if (mStrUser == null || mStrUser.length() == 0) {
            editUser.setCursorVisible(true);
            editUser.setFocusable(true);
            editUser.requestFocus();
            editUser.setFocusableInTouchMode(true);
            editUser.requestFocusFromTouch();
        } else if (mStrOrganization != null && mStrUser != null
                && mStrOrganization.length() != 0 && mStrUser.length() != 0) {
            editPwd.setCursorVisible(true);
            editPwd.setFocusable(true);
            editPwd.requestFocus();
            editPwd.setFocusableInTouchMode(true);
            editPwd.requestFocusFromTouch();
        }

        // Handles Enter on key down only. With a non-empty password it closes the dialog and
        // submits like OK. With an empty password it moves focus to the organization field if that
        // is empty, otherwise keeps it on the password field. Both cases return true, consuming
        // the key. Other keys return false.
        editPwd.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                boolean ret = false;
                if (v.getId() != R.id.apabi_login_pwd) {
                    return ret;
                }
                if (event.getAction() == KeyEvent.ACTION_DOWN
                        && keyCode == KeyEvent.KEYCODE_ENTER) {
                    String strPwd = ((EditText) v).getText().toString();
                    if (strPwd != null && strPwd.length() != 0) {
                        hideVirtualKeyboard((EditText) v);

                        String strOrg = editOrganization.getText().toString();
                        String strUser = editUser.getText().toString();
                        String strPwd1 = editPwd.getText().toString();

                        // This path does not go through a dialog button, so the dialog has to be
                        // closed here.
                        mLoginDialog.dismiss();
                        if (preProcessOnLoginClick(strOrg, strUser, strPwd1)) {
                            onLoginClick();
                        }

                        ret = true;
                    } else {
                        if (editOrganization.getText() == null
                                || editOrganization.getText().length() == 0) {
                            editOrganization.setCursorVisible(true);
                            editOrganization.setFocusable(true);
                            editOrganization.requestFocus();
                            editOrganization.setFocusableInTouchMode(true);
                            editOrganization.requestFocusFromTouch();
                        } else {
                            ((EditText) v).setCursorVisible(true);
                            ((EditText) v).setFocusable(true);
                            ((EditText) v).requestFocus();
                            ((EditText) v).setFocusableInTouchMode(true);
                            ((EditText) v).requestFocusFromTouch();
                        }
                        ret = true;
                    }
                }
                return ret;
            }
        });
        mLoginDialog.show();
    }

    /**
     * Returns true only when the user, the password and, if visible, the organization are all
     * non-empty. Each value is stored as it passes, so a later failure leaves the earlier fields
     * updated.
     */
    private boolean preProcessOnLoginClick(String strOrg, String strUser,
            String strPwd) {
        boolean ret = false;
        if (mIsOrganizationVisiable) {
            if (strOrg == null || strOrg.length() == 0) {
                ReaderToast.getInstance().show(mContext, R.string.error_log_apabi, false);
                return ret;
            }
            mStrOrganization = strOrg;
        }

        if (strUser == null || strUser.length() == 0) {
            ReaderToast.getInstance().show(mContext, R.string.error_log_apabi, false);
            return ret;
        }
        mStrUser = strUser;

        if (strPwd == null || strPwd.length() == 0) {
            ReaderToast.getInstance().show(mContext, R.string.error_log_apabi, false);
            return ret;
        }
        mStrPwd = strPwd;

        ret = true;
        return ret;
    }

    /**
     * A new task is created on each login because an AsyncTask instance can be executed only once.
     */
    private void onLoginClick() {
        if (mNeedCompleteLogon) {
            LogonApabiTask tast = new LogonApabiTask();
            tast.initTask(mContext);
            tast.execute();
        } else if (mOnApabiLoginListener != null) {
            mOnApabiLoginListener.OnApabiLoginOk(mBaseUrl, mStrOrganization,
                    mStrUser, mStrPwd);
        }
    }

    private void hideVirtualKeyboard(EditText v) {
        UIUtils.hideVirtualKeyboard(mContext, v);
    }

    /**
     * Performs the network login off the main thread with the stored organization, user and
     * password; execute() is called with no parameters.
     */
    private class LogonApabiTask extends AsyncTask<String, Void, Integer> {

        private ProgressDialog mDialog = null;

        public void initTask(Context context) {
            // The task has no context field of its own, so this assigns the outer dialog's
            // mContext.
            mContext = context;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // The progress dialog is created only under this flag. onPostExecute dismisses it
            // under the same check.
            if (mNeedCompleteLogon)	{
                mDialog = new ProgressDialog(mContext);
                mDialog.setIcon(android.R.drawable.ic_popup_sync);
                mDialog.setMessage(mContext.getString(R.string.prompt_logon_shop));
                mDialog.show();
            }
        }

        @Override
        protected Integer doInBackground(String... params) {
            // Returns 0 only when the response exists, its return code is 0 and the USP token is
            // non-empty. Otherwise it returns -1. The token is only checked, not stored here.
            int ret = -1;
            if (!mNeedCompleteLogon)
                return ret;

            ShuyuanLoginRequest request = new ShuyuanLoginRequest(
                    mStrOrganization, mStrUser, mStrPwd);

            ShuyuanLoginAssistant assistant = new ShuyuanLoginAssistant(request);
            ShuyuanLoginResponse response = assistant.loginShuyuan();
            if (response == null) {
                ret = -1;
                Log.e("BooksManager getTokenByLogon()--->",
                        "Login Shuyuan Error");
                return ret;
            }

            if (response.getReturnCode() != 0) {
                ret = -1;
                // Stored for onPostExecute so the server's own reason can be shown instead of the
                // generic error.
                message = response.getMessage();
                Log.e("BooksManager getTokenByLogon()--->",
                        "Login Shuyuan Error");
                return ret;
            } else {
                String strToken = response.getUspToken();
                if (strToken == null || strToken.length() == 0)
                    ret = -1;
                else
                    ret = 0;
            }

            return ret;
        }

        @Override
        protected void onPostExecute(Integer result) {
            super.onPostExecute(result);

            if (mNeedCompleteLogon) {
                mDialog.dismiss();

                // A -1 result shows the server message if there is one, otherwise the generic
                // login error string. A 0 result notifies the listener through the no-argument
                // callback.
                if (result == -1) {
                    if (message != null && message.length() != 0) {
                    	Toast.makeText(mContext, message, Toast.LENGTH_SHORT).show();
                    } else {
                    	Toast.makeText(mContext, R.string.error_log_apabi, Toast.LENGTH_SHORT).show();
                    }
                } else if (result == 0) {
                    if (mOnApabiLoginListener != null) {
                        mOnApabiLoginListener.OnApabiLoginOk();
                    }
                }

            }
        }
    }

    public void setNeedSaveUserInfo(boolean needSaveUserInfo) {
        mNeedSaveUserInfo = needSaveUserInfo;
    }

    public boolean isNeedSaveUserInfo() {
        return mNeedSaveUserInfo;
    }
}

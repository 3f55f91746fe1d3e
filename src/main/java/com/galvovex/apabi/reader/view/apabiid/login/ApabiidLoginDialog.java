/*
 * Builds and shows the login dialog that collects organization, user id, password and email, shows
 * the derived apabiid as the user types, and starts a LoginCloudSyncTask. Values passed to init
 * appear as hints and serve as fallbacks for fields left empty. Listeners on each field recompute
 * the apabiid and move focus. The login button validates the merged values and keeps the dialog
 * open on invalid input by flipping the dialog's private mShowing flag through reflection; cancel
 * and back set the flag again so the dialog can close.
 */
package com.galvovex.apabi.reader.view.apabiid.login;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.galvovex.apabi.apabiid.database.EditTableManger;
import com.galvovex.apabi.reader.shuyuan.xuezhi.R;
import com.galvovex.apabi.reader.view.apabiid.cloudsync.LoginCloudSyncTask;
import com.galvovex.apabi.reader.view.apabiid.cloudsync.PageHelper;
import com.galvovex.apabi.reader.view.reusable.ReaderToast;
import com.galvovex.apabi.util.UIUtils;

import java.lang.reflect.Field;
import java.util.ArrayList;

/*
 * 登录对取框类
 */
public class ApabiidLoginDialog {
	
	private Context context;
	/**
	 * Created once in the constructor and reused; showLoginDialog sets its view, buttons and
	 * listeners again on each call.
	 */
	private AlertDialog dialogBuilder;
	
	private String org; //组织
	private String userId; //书源用户ID
	private String password; //书源密码
	private String email; //邮箱
	
	/**
	 * Handed unchanged to LoginCloudSyncTask together with metaID and apabiidTable.
	 */
	private PageHelper refreshPageTool; // 需要页面跳转
	private String metaID;
	private EditTableManger apabiidTable;
	
	public ApabiidLoginDialog(Context context, PageHelper refreshTool, String metaID, 
			EditTableManger apabiidTable) {
		this.context = context;
		this.dialogBuilder = new AlertDialog.Builder(this.context).create();
		this.refreshPageTool = refreshTool;
		this.metaID = metaID;
		this.apabiidTable = apabiidTable;
	}
	
	/*
	 * 登录信息初始化
	 * ID的生成规则：组织_用户ID
	 */
	public void init(String org, String userId, String email, String pwd) {
		// Only stores the values; called before showLoginDialog, they become the hints and the
		// fallbacks used by the login button and getApabiid.
		this.org = org;
		this.userId = userId;
		this.password = pwd;
		this.email = email;
	}

	/*
	 * 显示登录框
	 */
    public void showLoginDialog() {
        if (dialogBuilder == null)
            dialogBuilder = new AlertDialog.Builder(context).create();

        dialogBuilder.setTitle(R.string.dlg_title_apabiid_login);
        RelativeLayout loginLayout = (RelativeLayout) dialogBuilder.getLayoutInflater().inflate(R.layout.apabiid_login, null);
        dialogBuilder.setView(loginLayout);
		
        final EditText editOrganization = (EditText) loginLayout.findViewById(R.id.apabiid_organization);
        final EditText editUserID = (EditText) loginLayout.findViewById(R.id.shuyuan_userid);
        final EditText editEmail = (EditText) loginLayout.findViewById(R.id.apabiid_email);
        final EditText editPwd = (EditText) loginLayout.findViewById(R.id.apabiid_pwd);
        final TextView valueId = (TextView) loginLayout.findViewById(R.id.apabiid_value_id);
		
		//设置文字部分值
        String apabiid = getApabiid(editOrganization, editUserID); 
        
        // The initial id uses typed text first and init values otherwise, so with empty fields it
        // shows org_userId from init, or an empty string if either is missing.
        valueId.setText(apabiid);
        if (org != null)
        	editOrganization.setHint(org);
        if (userId != null)
        	editUserID.setHint(userId);
		
        final TextView textOrganization = (TextView) loginLayout.findViewById(R.id.apabiid_text_organization);
        final TextView textUserID = (TextView) loginLayout.findViewById(R.id.shuyuan_text_userid);
        final TextView textEmail = (TextView) loginLayout.findViewById(R.id.apabiid_text_email);
        final TextView textPassword = (TextView) loginLayout.findViewById(R.id.apabiid_text_pwd);
        final TextView textId = (TextView) loginLayout.findViewById(R.id.apabiid_text_id);
		
        textOrganization.setText(R.string.apabiid_organization);
        textUserID.setText(R.string.shuyuan_userid);
        textEmail.setText(R.string.apabiid_email);
        textPassword.setText(R.string.apabiid_pwd);
        textId.setText(R.string.apabiid_id);
		
        // Down-focus order forms a cycle: organization, user id, password, email, then back to
        // organization.
        editOrganization.setNextFocusDownId(R.id.shuyuan_userid);
        editUserID.setNextFocusDownId(R.id.apabiid_pwd);
        editPwd.setNextFocusDownId(R.id.apabiid_email);
        editEmail.setNextFocusDownId(R.id.apabiid_organization);
		
        //添加焦点
        ArrayList<View> views = new ArrayList<View>();
        editOrganization.addFocusables(views, View.FOCUS_FORWARD);
        editUserID.addFocusables(views, View.FOCUS_FORWARD);
        editPwd.addFocusables(views, View.FOCUS_FORWARD);
        editEmail.addFocusables(views, View.FOCUS_FORWARD);
		
        // Each key event, down or up, refreshes the displayed id. Enter or media-next on key down
        // moves focus to the user id field, and returning false lets the field still handle the
        // key.
        editOrganization.setOnKeyListener(new android.view.View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (v.getId() == R.id.apabiid_organization) {
				String idValue = getApabiid(editOrganization, editUserID);
				valueId.setText(idValue);				
				if ((keyCode == KeyEvent.KEYCODE_ENTER || 
						(KeyEvent.KEYCODE_MEDIA_NEXT == keyCode)) && event.getAction() == KeyEvent.ACTION_DOWN) {
					setEditTextFocus(editUserID);
		        	setEditTextNoFocus(editOrganization);					
				}
			}
			return false;
		  }
      });
	
      editUserID.setOnKeyListener(new android.view.View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			if (v.getId() == R.id.shuyuan_userid) {
				String idValue = getApabiid(editOrganization, editUserID);
				valueId.setText(idValue);				
				if ((keyCode == KeyEvent.KEYCODE_ENTER || 
						(KeyEvent.KEYCODE_MEDIA_NEXT == keyCode)) && event.getAction() == KeyEvent.ACTION_DOWN) {
					setEditTextFocus(editPwd);
		        	setEditTextNoFocus(editUserID);					
				}
			}
			return false;
		  }
      });
		
      // Unlike the other two, the id is refreshed before the view id check. Enter moves focus to
      // the email field, which has no key listener of its own.
      editPwd.setOnKeyListener(new android.view.View.OnKeyListener() {
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event) {
			String idValue = getApabiid(editOrganization, editUserID);
			valueId.setText(idValue);
			if (v.getId() == R.id.apabiid_pwd) {
				if ((keyCode == KeyEvent.KEYCODE_ENTER || 
						(KeyEvent.KEYCODE_MEDIA_NEXT == keyCode)) && event.getAction() == KeyEvent.ACTION_DOWN) {
					setEditTextFocus(editEmail);
		        	setEditTextNoFocus(editPwd);					
				}
			}
			return false;
		  }
      });
		
      // A click makes the clicked field the only focusable one; the other three lose cursor and
      // focusability until clicked themselves or reached through a key listener.
      editOrganization.setOnClickListener(new View.OnClickListener() {	
    	          @Override
    	          public void onClick(View v) {
    				String idValue = getApabiid(editOrganization, editUserID);
    				valueId.setText(idValue);				
    	        	setEditTextFocus(editOrganization);
    	        	setEditTextNoFocus(editUserID);
    	        	setEditTextNoFocus(editPwd);
    	        	setEditTextNoFocus(editEmail);
    	          }
    	 });
      editUserID.setOnClickListener(new View.OnClickListener() {	
	          @Override
	          public void onClick(View v) {
				String idValue = getApabiid(editOrganization, editUserID);
				valueId.setText(idValue);				
	        	setEditTextFocus(editUserID);
	        	setEditTextNoFocus(editOrganization);
	        	setEditTextNoFocus(editPwd);
	        	setEditTextNoFocus(editEmail);
	          }
      });
      editPwd.setOnClickListener(new View.OnClickListener() {	
	          @Override
	          public void onClick(View v) {
				String idValue = getApabiid(editOrganization, editUserID);
				valueId.setText(idValue);				
	        	setEditTextFocus(editPwd);
	        	setEditTextNoFocus(editOrganization);
	        	setEditTextNoFocus(editUserID);
	        	setEditTextNoFocus(editEmail);
	          }
      });
      editEmail.setOnClickListener(new View.OnClickListener() {	
	          @Override
	          public void onClick(View v) {
				String idValue = getApabiid(editOrganization, editUserID);
				valueId.setText(idValue);				
	        	setEditTextFocus(editEmail);
	        	setEditTextNoFocus(editOrganization);
	        	setEditTextNoFocus(editUserID);
	        	setEditTextNoFocus(editPwd);
	          }
      });
      
        
        dialogBuilder.setButton(context.getText(R.string.btn_apabiid_login), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
            		hideVirtualKeyboard(editPwd);
          			// Empty fields keep the previous value, so a user can accept a hint by leaving
          			// its field blank; init org "lib" with an empty organization field still gives
          			// org "lib".
          			org = editOrganization.getText().toString().length() == 0 ? org : editOrganization.getText().toString();
				userId = editUserID.getText().toString().length() == 0? userId : editUserID.getText().toString();
				password = editPwd.getText().toString().length() == 0? password : editPwd.getText().toString();
				email = editEmail.getText().toString().length() == 0 ? email : editEmail.getText().toString();
          			// Failed validation clears mShowing so the dismissal that follows the button
          			// click leaves the dialog open; success restores it so the dialog closes
          			// before the task starts.
          			if (!preProcessOnLoginClick()) {
          				setDialogShowing(dialog, false);		
          			} else {
          				setDialogShowing(dialog, true);
          				
          				// The id is rebuilt from the fields and stored values with the same
          				// precedence as the display, so it matches what the user saw.
          				String apabiid = getApabiid(editOrganization, editUserID);
          				// The same password is passed as both the user password and the apabiid
          				// password.
          				LoginInputInfo info = new LoginInputInfo(org, userId, password, email, apabiid, password);
          				LoginCloudSyncTask task = new LoginCloudSyncTask();
          				task.init(context, refreshPageTool, metaID, info, apabiidTable);
          				task.execute();
          			}
            	}
            	});
        	
            // Restores mShowing to true because an earlier failed login may have left it false,
            // which would stop the cancel button from closing the dialog.
            dialogBuilder.setButton2(context.getText(R.string.btn_apabiid_cancle), new DialogInterface.OnClickListener() {
            	public void onClick(DialogInterface dialog, int whichButton) {
            		hideVirtualKeyboard(editPwd);
            		setDialogShowing(dialog, true);
            	}
            }); 
            // Only the first back key press restores the flag; returning false lets the dialog's
            // own back handling close it.
            dialogBuilder.setOnKeyListener(new DialogInterface.OnKeyListener() {			
				@Override
				public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
					if (keyCode == KeyEvent.KEYCODE_BACK
							&& event.getRepeatCount() == 0) {
						setDialogShowing(dialog, true);
					}						
					return false;
				}
			});
			dialogBuilder.show();
    }
    
    private void hideVirtualKeyboard(EditText v) {
    		UIUtils.hideVirtualKeyboard(context, v);
    }
    
	// 通过反射修改对话框的mShowing标记，控制点击按钮后对话框是否关闭
	private void setDialogShowing(DialogInterface dialog, boolean effective)
	{
    		try {
				// Looks the field up on the direct superclass of the dialog's runtime class; if it
				// is absent or inaccessible, the exception is only printed and the dialog keeps
				// its default closing behaviour.
				Field field = dialog.getClass().getSuperclass().getDeclaredField("mShowing");
				field.setAccessible(true);
				try {
					field.set(dialog, effective);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (IllegalAccessException e) {
					e.printStackTrace();
				}
			} catch (SecurityException e) {
				e.printStackTrace();
			} catch (NoSuchFieldException e) {
				e.printStackTrace();
			}
	}
    
    /*
     * 判断当前登录信息是否满足apabiid生成的要求
     */
    private boolean preProcessOnLoginClick()
    {
    		// Each of the four values must be non-null and non-empty; the first missing one shows
    		// the same invalid-login toast and returns false.
    		boolean ret = false;
		
		if (org == null || org.length() == 0) {
			ReaderToast.getInstance().show(context, R.string.invalid_apabiid_login, false);
		} else if (userId == null || userId.length() == 0) {
			ReaderToast.getInstance().show(context, R.string.invalid_apabiid_login, false);
		} else if (password == null || password.length() == 0) {
			ReaderToast.getInstance().show(context, R.string.invalid_apabiid_login, false);
		} else if (email==null || email.length() ==0) {
			ReaderToast.getInstance().show(context, R.string.invalid_apabiid_login, false);
		} else {
			ret = true;
		}
    		
    		return ret;
    }
    
	    
    /**
     * Turns focusability back on before requesting focus, since setEditTextNoFocus may have
     * disabled it and a non-focusable view cannot take focus.
     */
    private void setEditTextFocus(EditText view) {
		view.setCursorVisible(true);
		view.setFocusable(true);
		view.requestFocus(); 
		view.setFocusableInTouchMode(true);
		view.requestFocusFromTouch();
    } 
    
    private void setEditTextNoFocus(EditText view) {
		view.setCursorVisible(false);  
		view.setFocusable(false);
		view.setFocusableInTouchMode(false); 
    }
    
    /**
     * Pairs organization and user id in four steps of precedence: typed org with typed id, init
     * org with typed id, typed org with init id, then both from init; with no complete pair it
     * returns an empty string. For example, typed id "42" with an empty organization field and
     * init org "lib" gives "lib_42".
     */
    private String getApabiid(EditText editOrganization, EditText editUserID) {
		String orgValue = editOrganization.getText().toString();
		String useridValue = editUserID.getText().toString();
		String apabiid = "";
		if (orgValue != null && orgValue.length() != 0 
				&& useridValue !=null && useridValue.length() != 0) {
			apabiid = autoGenerateApabiid(orgValue, useridValue);
		} else if (org != null && org.length() > 0
				&& useridValue != null && useridValue.length() > 0) {
			apabiid = autoGenerateApabiid(org, useridValue);
		} else if (orgValue != null && orgValue.length() > 0
				&& userId != null && userId.length() > 0) {
			apabiid = autoGenerateApabiid(orgValue, userId);
		} else if (org != null && org.length() > 0
				&& userId != null && userId.length() > 0) {
			apabiid = autoGenerateApabiid(org, userId);
		}
		
		return apabiid;
    }
    
    /*
     * 自动产生apabiid 格式：org_number
     */
    private String autoGenerateApabiid(String org, String userID) {
		// String.valueOf turns a null org into "null", though getApabiid only passes non-empty
		// values.
		return new StringBuilder(String.valueOf(org)).append("_").append(userID).toString();
    }
}

/*
 * Registers a new account either by email and password or through a Facebook login, and both paths
 * end on the same server connection. The email path clears old errors, checks the password, the
 * email and three terms checkboxes, then sends a BodyLogin. The Facebook path opens a session,
 * loads the profile and sends a BodyLoginFb. One shared listener stores the returned encode, the
 * user hash and the user entity in Common storage, then moves to register2. onActivityResult must
 * hand results to the active session, or the Facebook status callback never runs.
 */
package com.welmeria.app.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.welmeria.app.R;
import com.welmeria.app.connection.AbstractConnection;
import com.welmeria.app.connection.ConnectionRegister;
import com.welmeria.app.controller.FlowController;
import com.welmeria.app.model.BodyLogin;
import com.welmeria.app.model.BodyLoginFb;
import com.welmeria.app.model.ResponseLogin;
import com.welmeria.app.model.User;
import com.welmeria.app.util.Common;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.util.Collections;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class RegisterActivity extends AbstractActivity implements View.OnClickListener{

	private EditText mEmailView;
	private EditText mPasswordView;
	private View mProgressView;
	private View mLoginFormView;
	/**
	 * One connection serves both registration paths, and setBody is always called before each
	 * request, so the body sent is whichever path ran last.
	 */
	private ConnectionRegister mConn;
	private CheckBox mTerms1;
	private CheckBox mTerms2;
	private CheckBox mTerms3;
	
	BodyLogin mBody;
	
	private Pattern pattern;
	/**
	 * Reassigned on every email check, so it only holds the last match attempt.
	 */
	Matcher matcher;
	
	Toolbar mToolbar;
	
	/**
	 * Set only by the Facebook profile callback, which also sets the flag below; the connection
	 * listener reads both to decide whether to pass the profile on.
	 */
	private User mUser;
	private boolean facebook = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_register);
		initViews();
		pattern = Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
		// Field initializers run before onCreate, so mConnListener is already assigned when it is
		// handed to the connection here.
		mConn = new ConnectionRegister(this,null,mConnListener);
	}
	
	private void initViews()
	{
		mToolbar = (Toolbar)findViewById(R.id.appbar);
		setSupportActionBar(mToolbar);
		
		mEmailView = (EditText) findViewById(R.id.email);
		mPasswordView = (EditText) findViewById(R.id.password);
		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				// The keyboard's login action, or IME_NULL from an Enter key, submits the form
				// straight from the password field.
				if (id == R.id.login || id == EditorInfo.IME_NULL) {
					attemptRegister();
					return true;
				}
				return false;
			}
		});
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		mLoginFormView = findViewById(R.id.login_form);
		mProgressView = findViewById(R.id.login_progress);
		
		mTerms1 = (CheckBox) findViewById(R.id.terms_check1);
		mTerms2 = (CheckBox) findViewById(R.id.terms_check2);
		mTerms3 = (CheckBox) findViewById(R.id.terms_check3);
		
		mToolbar.setNavigationOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				onBackPressed();
			}
		});
	}
	
	public void attemptRegister()
	{
		// Errors from an earlier attempt are cleared so only the current failures are shown.
		mEmailView.setError(null);
		mPasswordView.setError(null);
		mTerms1.setError(null);
		mTerms2.setError(null);
		mTerms3.setError(null);
		
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();
		
		boolean cancel = false;
		View focusView = null;
		// Checks run in this order and each failure overwrites focusView, so focus lands on the
		// last failing field. For example, a bad password plus an unchecked second box focuses
		// mTerms2.
		if (TextUtils.isEmpty(password) || !isPasswordValid(password)) {
			mPasswordView.setError(getString(R.string.error_invalid_password));
			focusView = mPasswordView;
			cancel = true;
		}

		if (TextUtils.isEmpty(email)) {
			mEmailView.setError(getString(R.string.error_field_required));
			focusView = mEmailView;
			cancel = true;
		} else if (!isEmailValid(email)) {
			mEmailView.setError(getString(R.string.error_invalid_email));
			focusView = mEmailView;
			cancel = true;
		}
		
		if(!mTerms1.isChecked())
		{
			mTerms1.setError(getString(R.string.terms_error));
			cancel = true;
			focusView = mTerms1;
		}
		if(!mTerms2.isChecked())
		{
			mTerms2.setError(getString(R.string.terms_error));
			cancel = true;
			focusView = mTerms2;
		}
		if(!mTerms3.isChecked())
		{
			mTerms3.setError(getString(R.string.terms_error));
			cancel = true;
			focusView = mTerms3;
		}

		if (cancel) {
			// focusView is never null here, because every branch that sets cancel also sets
			// focusView.
			focusView.requestFocus();
		} else {
			// The form stays hidden until a failure brings it back; success leaves for the next
			// screen instead.
			showProgress(true);
			mBody = new BodyLogin(email.toLowerCase(),password,Locale.getDefault().getLanguage(),
					Common.getStorage().getString("pushToken",""));
			mConn.setBody(mBody);
			mConn.request();
		}
	}
	
	private boolean isEmailValid(String email) {
		// matches() must cover the whole string, so text before or after a valid address fails.
		matcher = pattern.matcher(email);
		return matcher.matches();
	}
	
	/**
	 * Acts only on a response with a non-empty encode. Any other completion is reported as a
	 * failure.
	 */
	private AbstractConnection.ConnectionListener mConnListener = new AbstractConnection.ConnectionListener() {

		@Override
		public void onConnectionComplete(AbstractConnection pAbstractConnection) {
			ResponseLogin resp = (ResponseLogin) pAbstractConnection.getResponse();
			if(resp!=null && !TextUtils.isEmpty(resp.getEncode()))
			{
				// All three storage entries are written before navigating, so the next screen can
				// read the session. resp.getUser() is used without a null check once an encode is
				// present.
				Common.getStorage().putString("storageUser", resp.getEncode());
				Common.getStorage().putString("storageUserHash", resp.getUser().getHash());
				Common.getStorage().putSerializable("storageUserEntity", resp.getUser());
				Bundle extras = new Bundle();
				// On the Facebook path the stored profile takes the image the server returned
				// before it is passed on as an extra.
				if(facebook)
				{
					mUser.setImg(resp.getUser().getImg());
					extras.putSerializable("facebookUser", mUser);
				}
				// On the email path the extras bundle is empty.
				FlowController.startActivity(RegisterActivity.this, FlowController.Activities.register2, true, extras, true);
			}
			else
				onConnectionFail(pAbstractConnection);
		}

		@Override
		public void onConnectionFail(AbstractConnection pAbstractConnection) {
			// Also reached when the response has no encode, which restores the form and shows the
			// error toast.
			showProgress(false);
			Toast.makeText(RegisterActivity.this, getString(R.string.register_ko), Toast.LENGTH_SHORT).show();
		}
		
	};

	private boolean isPasswordValid(String password) {
		// Needs more than four characters: "abcd" is rejected and "abcde" passes.
		return password.length() > 4;
	}
	
	public void showProgress(final boolean show) {
		// On API 13 and later the form and the spinner cross-fade; older versions just swap
		// visibility.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {
			int shortAnimTime = getResources().getInteger(android.R.integer.config_longAnimTime);
			// Visibility is set both before the fade and in onAnimationEnd, so each view finishes
			// in the state that matches show.
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
			mLoginFormView.animate().setDuration(shortAnimTime)
			.alpha(show ? 0 : 1).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
				}
			});

			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mProgressView.animate().setDuration(shortAnimTime)
			.alpha(show ? 1 : 0).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
				}
			});
		} else {
			// The ViewPropertyAnimator APIs are not available, so simply show
			// and hide the relevant UI components.
			mProgressView.setVisibility(show ? View.VISIBLE : View.GONE);
			mLoginFormView.setVisibility(show ? View.GONE : View.VISIBLE);
		}
	}

	@Override
	public void onClick(View v) {
		Bundle b = new Bundle();
		switch(v.getId())
		{
		case R.id.email_register_button:
			attemptRegister();
			break;
		case R.id.email_register_button_fb:
			facebookRegister();
			break;
		// Each terms link opens the web screen with a page address and a title in the bundle.
		case R.id.terms_text1:
			b.putString("url", "http://www.legal-site.example/legal/condicionesuso.html");
			b.putString("extraTitle", getString(R.string.s_terms1));
			FlowController.startActivity(RegisterActivity.this, FlowController.Activities.web, false, b,false);
			break;
		case R.id.terms_text2:
			b.putString("url", "http://www.legal-site.example/legal/politicaprivacidad.html");
			b.putString("extraTitle", getString(R.string.s_terms2));
			FlowController.startActivity(RegisterActivity.this, FlowController.Activities.web, false, b,false);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Hands the login result to the Facebook session so it can finish opening and fire
		// statusCallback.
		if(Session.getActiveSession()!=null)
			Session.getActiveSession().onActivityResult(this, requestCode, resultCode, data);
	}
	
	/**
	 * Runs on each session state change. Once the session is open it asks for the user's own
	 * profile asynchronously. A null profile sends nothing, and the form stays visible.
	 */
	private class SessionStatusCallback implements Session.StatusCallback {
		@Override
		public void call(Session session, SessionState state, Exception exception) {
			if (session.isOpened()) {
				Request.newMeRequest(session, new Request.GraphUserCallback() {
					@Override
					public void onCompleted(GraphUser user, Response response){
						if(user!=null)
						{
							facebook = true;
							mUser = new User();
							// Only gender and birthday are kept; the image is filled in later from
							// the server response.
							mUser.setGender(user.getProperty("gender").toString());
							mUser.setBirthday(user.getBirthday());
							String accessToken = response.getRequest().getSession().getAccessToken();
							String uid = user.getId();
							// The server gets the provider name, the Facebook user id, the session
							// access token and the stored push token.
							BodyLoginFb bodyFb = new BodyLoginFb("facebook", uid, accessToken, Common.getStorage().getString("pushToken",""));
							mConn.setBody(bodyFb);
							mConn.request();
						}
					}
				}).executeAsync();
			}
		}
	}
	
	/**
	 * One callback instance is shared by both ways of opening a session.
	 */
	private Session.StatusCallback statusCallback = new SessionStatusCallback();

	private void facebookRegister()
	{
		// With no active session, a new one is created and opened for read with only the
		// public_profile permission. Otherwise openActiveSession reopens it and may show the login
		// UI.
		Session session = Session.getActiveSession();
        if (session == null)
        {
            session = new Session(this);
            Session.setActiveSession(session);

            Session.OpenRequest request = new Session.OpenRequest(this);
            request.setCallback(statusCallback);
            request.setPermissions(Collections.singletonList("public_profile"));
            session.openForRead(request);
        }
        else
            Session.openActiveSession(this, true, statusCallback);
	}
	
	@Override
	public void onBackPressed() {
		// Back always goes to the prelogin screen instead of simply finishing.
		FlowController.startActivity(RegisterActivity.this, FlowController.Activities.prelogin, true, null, false);
	}
}

/*
 * Signs the user in with a phone number and an SMS code against the app's JSON API. init wires
 * text watchers that enable the code-request button at three characters and the submit button at
 * six. requestSmsCode asks the server to send a code and, once accepted, reveals the code field
 * and submit button. submitLogin posts number and code, stores the returned data under the TOKEN
 * preference and finishes with RESULT_OK, or else shows the server's message. Calls run
 * asynchronously through OkHttp with Firebase performance tracing, and UI changes are posted back
 * with runOnUiThread.
 */
package com.ralrovik.cameraconnectcast.aic;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.firebase.perf.network.FirebasePerfOkHttpClient;

import app.config.ApiHelper;
import app.config.AppKeys;
import app.config.PrefsStore;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.Response;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;

import java.io.IOException;

public class LoginActivity extends AppCompatActivity
{
	/**
	 * Default shared preferences, read here only for the dark-mode choice.
	 */
	private SharedPreferences preferences;
	
	/**
	 * Set in onCreate from the runtime class name, so subclasses log under their own name; being
	 * static, the last created instance's name is used by all.
	 */
	private static String tag;

	EditText mobileNumberInput;
	EditText smsCodeInput;
	Button smsCodeButton;
	Button submitButton;

	/**
	 * Reports success with no result data and closes; submitLogin's callback calls it directly
	 * rather than through runOnUiThread.
	 */
	private void returnResult()
	{
		setResult(Activity.RESULT_OK, null);
		finish();
	}

	private void requestSmsCode(View view)
	{
		String mobileNo = mobileNumberInput.getText().toString();

		// A response can re-enable the button after the field was emptied, so emptiness is checked
		// again here.
		if(mobileNo == null || mobileNo.isEmpty())
		{
			Toast.makeText(this, getString(R.string.input_number), Toast.LENGTH_LONG).show();
			return;
		}

		// Disabled until the response arrives so a second request cannot start meanwhile; both
		// outcomes re-enable it.
		smsCodeButton.setEnabled(false);

		// The number is sent as the mobileNo query parameter of the /sms.json URL, encoded by
		// HttpUrl.
		HttpUrl.Builder urlBuilder = HttpUrl.get(ApiHelper.buildUrl("/sms.json")).newBuilder();
		urlBuilder.addQueryParameter("mobileNo", mobileNo);

		Request request = new Request.Builder().url(urlBuilder.build()).headers(AppKeys.CREDENTIALS).build();

		FirebasePerfOkHttpClient.enqueue(ApiHelper.getJsonCodec().newCall(request), new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				// OkHttp calls back on a worker thread, so toasts and view changes are posted to
				// the UI thread.
				runOnUiThread(this::showRequestFailed);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				// A successful HTTP reply counts as "code sent" unless its body carries a "code"
				// other than "0".
				String responseStr = response.body().string();
				Log.d(tag, "onResponse: " + responseStr);

				JSONObject responseJSON = parseJsonObject(responseStr);
				String code = responseJSON == null ? null : responseJSON.getString("code");

				// E.g. a 200 reply with {"code":"0"} or with no code counts as sent; a 200 with
				// {"code":"1"} or any 500 reply counts as failed.
				if(response.isSuccessful() && (code == null || "0".equals(code)))
				{
					runOnUiThread(this::showCodeSent);
				}
				else
				{
					runOnUiThread(this::showRequestFailed);
				}
			}

			private void showRequestFailed()
			{
				Toast.makeText(LoginActivity.this, getString(R.string.error_request_failed), Toast.LENGTH_LONG).show();
				smsCodeButton.setEnabled(true);
			}

			// The code field and submit button appear only after the first accepted code
			// request.
			private void showCodeSent()
			{
				Toast.makeText(LoginActivity.this, getString(R.string.check_code), Toast.LENGTH_LONG).show();

				smsCodeButton.setEnabled(true);

				smsCodeInput.setEnabled(true);
				smsCodeInput.setVisibility(View.VISIBLE);
				submitButton.setVisibility(View.VISIBLE);
				smsCodeInput.requestFocus();
				showKeyboard(smsCodeInput);
			}
		});
	}

	private void submitLogin(View view)
	{
		String mobileNo = mobileNumberInput.getText().toString();

		if(mobileNo == null || mobileNo.isEmpty())
		{
			Toast.makeText(this, getString(R.string.input_number), Toast.LENGTH_LONG).show();
			return;
		}

		String smsCode = smsCodeInput.getText().toString();

		if(smsCode == null || smsCode.isEmpty())
		{
			Toast.makeText(this, getString(R.string.input_code), Toast.LENGTH_LONG).show();
			return;
		}

		// Both buttons stay disabled until the server answers, so neither a new code request nor a
		// second login can start meanwhile.
		submitButton.setEnabled(false);
		smsCodeButton.setEnabled(false);

		// Number and code are posted as a form body to /auth.json rather than placed in the URL.
		FormBody.Builder formBuilder = new FormBody.Builder();
		formBuilder.add("mobileNo", mobileNo);
		formBuilder.add("authCode", smsCode);

		Request request = new Request.Builder().url(ApiHelper.buildUrl("/auth.json")).post(formBuilder.build()).headers(AppKeys.CREDENTIALS).build();

		FirebasePerfOkHttpClient.enqueue(ApiHelper.getJsonCodec().newCall(request), new Callback()
		{
			@Override
			public void onFailure(Call call, IOException e)
			{
				runOnUiThread(this::showRequestFailed);
			}

			@Override
			public void onResponse(Call call, Response response) throws IOException
			{
				String responseStr = response.body().string();
				// The body carries the login token, so it is not logged
				Log.d(tag, "onResponse");

				JSONObject responseJSON = parseJsonObject(responseStr);

				// An unparsable body is handled like a network failure, re-enabling both buttons.
				if(responseJSON == null)
				{
					runOnUiThread(this::showRequestFailed);
					return;
				}

				if("0".equals(responseJSON.getString("code")))
				{
					// On code "0" the data object is stored re-serialised as a JSON string under
					// TOKEN, and the activity closes without re-enabling the buttons.
					PrefsStore.putPreference("TOKEN", responseJSON.getJSONObject("data").toJSONString());
					returnResult();
				}
				else
				{
					// Any other code shows the server's msg text and re-enables both buttons.
					runOnUiThread(()->showServerMessage(responseJSON));
				}
			}

			private void showRequestFailed()
			{
				Toast.makeText(LoginActivity.this, getString(R.string.error_request_failed), Toast.LENGTH_LONG).show();
				submitButton.setEnabled(true);
				smsCodeButton.setEnabled(true);
			}

			private void showServerMessage(JSONObject responseJSON)
			{
				Toast.makeText(LoginActivity.this, responseJSON.getString("msg"), Toast.LENGTH_LONG).show();
				submitButton.setEnabled(true);
				smsCodeButton.setEnabled(true);
			}
		});
	}

	/**
	 * fastjson reports parse errors as runtime exceptions; they become null so callers branch on
	 * null instead of catching.
	 */
	private static JSONObject parseJsonObject(String str)
	{
		try
		{
			return JSON.parseObject(str);
		}
		catch(RuntimeException e)
		{
			return null;
		}
	}

	private void showKeyboard(EditText input)
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(this.INPUT_METHOD_SERVICE);
		imm.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
	}

	private void init()
	{
		mobileNumberInput = findViewById(R.id.mobileNumber);
		smsCodeInput = findViewById(R.id.smsCode);
		smsCodeButton = findViewById(R.id.btn_smsCode);
		submitButton = findViewById(R.id.btn_submit);

		// Both buttons start off and the code row stays hidden until a code request succeeds;
		// INVISIBLE keeps their layout space reserved.
		smsCodeButton.setEnabled(false);
		submitButton.setEnabled(false);

		smsCodeInput.setVisibility(View.INVISIBLE);
		submitButton.setVisibility(View.INVISIBLE);

		smsCodeButton.setOnClickListener((view)->requestSmsCode(view));
		submitButton.setOnClickListener((view)->submitLogin(view));

		mobileNumberInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Length is read from the field itself; e.g. "12" keeps the button off and "123"
				// turns it on.
				smsCodeButton.setEnabled(mobileNumberInput.getText().length() >= 3);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		smsCodeInput.addTextChangedListener(new TextWatcher()
		{
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after)
			{
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count)
			{
				// Submit needs at least six code characters, e.g. "12345" leaves it off and
				// "123456" turns it on.
				submitButton.setEnabled(smsCodeInput.getText().length() >= 6);
			}

			@Override
			public void afterTextChanged(Editable s)
			{
			}
		});

		mobileNumberInput.requestFocus();
		showKeyboard(mobileNumberInput);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		boolean systemDarkMode = (getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
		preferences = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		boolean darkMode = preferences.getBoolean("prefDarkmode", systemDarkMode);
		// Dark mode follows the system unless prefDarkmode is stored; the theme is applied before
		// super.onCreate so later-inflated views use it.
		setTheme(darkMode ? R.style.PurchaseThemeDark : R.style.PurchaseTheme);
		super.onCreate(savedInstanceState);

		{
			Window window = getWindow();
			window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
			window.setStatusBarColor(getResources().getColor(R.color.darkblue2));
		}

		setContentView(R.layout.activity_login);
		Toolbar toolbar = findViewById(R.id.login_toolbar);
		setSupportActionBar(toolbar);

		// Show the Up button in the action bar.
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		getSupportActionBar().setDisplayShowHomeEnabled(true);
		getSupportActionBar().setHomeButtonEnabled(true);

		tag = getClass().getSimpleName();

		// init runs after setContentView because it looks up views in the inflated layout.
		init();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean onSupportNavigateUp()
	{
		// The Up button behaves like Back, returning to the previous screen.
		onBackPressed();

		return true;
	}
}

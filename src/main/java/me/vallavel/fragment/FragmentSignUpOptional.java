/*
 * Collects the optional email and phone on a sign-up screen and hands both to the hosting activity
 * through OnOptionalSubmitListener. A field is checked only when it is non-empty, and the first
 * failing field is reported in the error view. onAttach must run before any click, because onClick
 * relies on the callback it stores. onViewCreated binds the views and registers for size changes
 * of the layout. Each burst of resizes leads to one delayed scroll that brings the input block
 * into view.
 */
package me.vallavel.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.telephony.PhoneNumberFormattingTextWatcher;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import me.vallavel.R;
import me.vallavel.activity.SignUpActivity;
import me.vallavel.utils.EmailValidator;
import me.vallavel.utils.LangManager;
import me.vallavel.utils.PhoneValidator;
import me.vallavel.widget.DetectSizeChangeLayout;

public class FragmentSignUpOptional extends Fragment implements View.OnClickListener, DetectSizeChangeLayout.OnSizeChangedListener {

	// Views
	private EditText mEmailInput;
	private EditText mPhoneInput;
	private TextView mErrorView;

	private ScrollView mScrollView;
	private View mInputLayout;
	
	/**
	 * Set in onAttach and called only after every non-empty field has passed validation.
	 */
	private OnOptionalSubmitListener mSubmitCallback;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Throws ClassCastException if the host is any other activity; the assignment compiles
		// because SignUpActivity is itself an OnOptionalSubmitListener.
		mSubmitCallback = (SignUpActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sign_up_optional, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mEmailInput = (EditText) view.findViewById(R.id.input_email);
		mPhoneInput = (EditText) view.findViewById(R.id.input_phone);
		mErrorView = (TextView) view.findViewById(R.id.error_view);
		
		// The watcher reformats the number while it is typed, so the validator sees the formatted
		// text, separators included.
		mPhoneInput.addTextChangedListener(new PhoneNumberFormattingTextWatcher());

		mInputLayout = view.findViewById(R.id.input_layout);
		
		view.findViewById(R.id.btn_done).setOnClickListener(this);

		// add resize listener to enable scroll
		DetectSizeChangeLayout detectSizeChangeLayout = (DetectSizeChangeLayout) view.findViewById(R.id.detect_layout);
		detectSizeChangeLayout.setSizeChangeListener(this);

		mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
	}

	@Override
	public void onSizeChanged() {
		// Removing the pending runnable before posting debounces the resizes: several changes
		// within 100 ms lead to a single scroll, 100 ms after the last one.
		mScrollView.removeCallbacks(scrollRunnable);
		mScrollView.postDelayed(scrollRunnable, 100L);
	}
	
	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (null != mInputLayout) {
				// Aligns the bottom of the input block with the visible bottom: with a block
				// bottom of 900 and a scroll view height of 600, it scrolls to y = 300.
				mScrollView.smoothScrollTo(0, mInputLayout.getBottom() - mScrollView.getHeight());
			}
		}
	};
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_done:
				String email = mEmailInput.getText().toString();
				// Email is checked before phone, so if both are invalid only the email error is
				// shown.
				if (!TextUtils.isEmpty(email) && !EmailValidator.validate(email)) {
					setError(LangManager.getText(R.string.reg_err_email_format).toString());
					return;
				}
				
				String phone = mPhoneInput.getText().toString();

				if (!TextUtils.isEmpty(phone) && !PhoneValidator.isPhoneValid(phone)) {
					setError(LangManager.getText(R.string.reg_err_phone_format).toString());
					return;
				}
				// Fields left blank are passed on as empty strings, not null.
				mSubmitCallback.onOptionalSubmit(email, phone);
				break;
		}
	}

	/**
	 * Nothing in this class hides the error view again once it has been shown.
	 */
	public void setError(String error) {
		mErrorView.setVisibility(View.VISIBLE);
		mErrorView.setText(error);
	}
	
	public interface OnOptionalSubmitListener {
		void onOptionalSubmit(String email, String phone);
	}
}

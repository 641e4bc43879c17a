/*
 * Collects the login and password on the first sign-up step and passes them to the hosting
 * SignUpActivity through OnRequiredSubmitListener, once both are non-empty. The listener is
 * captured in onAttach and the views are bound in onViewCreated. A size change of the surrounding
 * layout schedules a debounced scroll, so the input block stays visible when the screen area
 * shrinks.
 */
package me.vallavel.fragment;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ScrollView;
import android.widget.TextView;

import me.vallavel.R;
import me.vallavel.activity.SignUpActivity;
import me.vallavel.widget.DetectSizeChangeLayout;

public class FragmentSignUpRequired extends Fragment implements View.OnClickListener, DetectSizeChangeLayout.OnSizeChangedListener {

	// Views
	private EditText mLoginInput;
	private EditText mPasswordInput;
	private TextView mErrorView;

	private ScrollView mScrollView;
	private View mInputLayout;
	
	private OnRequiredSubmitListener mSubmitCallback;
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// A host other than SignUpActivity fails here with ClassCastException.
		mSubmitCallback = (SignUpActivity) activity;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		return inflater.inflate(R.layout.fragment_sign_up_required, null);
	}

	@Override
	public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mLoginInput = (EditText) view.findViewById(R.id.input_login);
		mPasswordInput = (EditText) view.findViewById(R.id.input_password);
		mErrorView = (TextView) view.findViewById(R.id.error_view);

		mInputLayout = view.findViewById(R.id.input_layout);
		
		view.findViewById(R.id.btn_next).setOnClickListener(this);

		// add resize listener to enable scroll
		DetectSizeChangeLayout detectSizeChangeLayout = (DetectSizeChangeLayout) view.findViewById(R.id.detect_layout);
		detectSizeChangeLayout.setSizeChangeListener(this);

		mScrollView = (ScrollView) view.findViewById(R.id.scroll_view);
	}

	@Override
	public void onSizeChanged() {
		// Only the last of several size changes within 100 ms triggers a scroll.
		mScrollView.removeCallbacks(scrollRunnable);
		mScrollView.postDelayed(scrollRunnable, 100L);
	}
		
	private Runnable scrollRunnable = new Runnable() {
		@Override
		public void run() {
			if (null != mInputLayout) {
				// The target is the block's bottom minus the viewport height; for example, a
				// bottom of 1200 and a height of 700 give y = 500.
				mScrollView.smoothScrollTo(0, mInputLayout.getBottom() - mScrollView.getHeight());
			}
		}
	};
		
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.btn_next:
				String login = mLoginInput.getText().toString();
				String password = mPasswordInput.getText().toString();

				// isEmpty checks only for zero length, so whitespace-only values pass and are
				// submitted as typed.
				if (TextUtils.isEmpty(login) || TextUtils.isEmpty(password)) {
					setError(getString(R.string.error_login_pwd_empty));
					return;
				}

				// Reached only when both values are non-empty.
				mSubmitCallback.onRequiredSubmit(login, password);
				break;
		}
	}

	public void setError(String error) {
		mErrorView.setVisibility(View.VISIBLE);
		mErrorView.setText(error);
	}

	public interface OnRequiredSubmitListener {
		void onRequiredSubmit(String login, String password);
	}
}

/*
 * Shows a preference row as a bar of buttons, one per entry, each carrying an integer value from
 * an integer-array resource. Tapping a button asks the change listener, persists the chosen int
 * and marks only that button selected. Three keys are special-cased. "fb_like" and "midi_control"
 * each show one action button. "audio_mix_mode" shows a purchase button while the "advanced_audio"
 * pack is not bought, or a force button while the preference is disabled. bindButtons rebuilds the
 * row from scratch on each bind, and on each setEnabled once a view is bound, which is how the
 * disabled and enabled states swap their buttons.
 */
package com.evlevan.crossdj.widgets;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.evlevan.crossdj.CrossDJApplication;
import com.evlevan.crossdj.InAppBillingManager;
import com.evlevan.crossdjhero.R;

public class ChoiceBarPreference extends Preference {

	/**
	 * Labels and values are parallel arrays: entry i of one matches entry i of the other, and the
	 * constructor checks that their lengths agree.
	 */
	private final CharSequence[] displayableChoices;
	private final int[] choiceValues;
	/**
	 * Holds the selected int; Integer.MIN_VALUE marks that no integer default was given.
	 */
	private int currentValue;

	private View mView = null;
	private LinearLayout choicePreferenceLayout;

	public ChoiceBarPreference(Context context) {
		this(context, null);
	}

	public ChoiceBarPreference(Context context, AttributeSet attrs) {
		this(context, attrs, android.R.attr.preferenceStyle);
	}

	public ChoiceBarPreference(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		// Attributes are read by position: 0 for the label texts and 1 for the integer-array
		// resource id, where -1 means the values attribute is absent.
		TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.ChoiceBarPreference, defStyle, 0);
		displayableChoices = typedArray.getTextArray(0);
		int valueRessourceId = typedArray.getResourceId(1, -1);
		if (valueRessourceId == -1) {
			throw new IllegalArgumentException("You forget to specify integer values to your entries !");
		}
		choiceValues = context.getResources().getIntArray(valueRessourceId);
		// With unequal lengths, labels would pair with the wrong values, or bindButtons would
		// index past the end of the values.
		if (displayableChoices.length != choiceValues.length) {
			throw new IllegalArgumentException("Displayable entries and integer values have not the same size.");
		}
		typedArray.recycle();

		// When onGetDefaultValue left the MIN_VALUE sentinel, the first value becomes both the
		// current and the default value; values {2, 4, 8} give 2.
		if (currentValue == Integer.MIN_VALUE) {
			currentValue = choiceValues[0];
			setDefaultValue(currentValue);
		}

	}

	@Override
	protected void onSetInitialValue(boolean restoreValue, Object defaultValue) {
		// When restoring, a persisted int wins, and the current value is only the fallback when
		// nothing was stored. Otherwise the default object is taken as an Integer, matching what
		// onGetDefaultValue returns.
		currentValue = restoreValue ? getPersistedInt(currentValue) : (Integer) defaultValue;
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Storing into currentValue as well as returning it lets the constructor see a missing
		// default as Integer.MIN_VALUE.
		currentValue = a.getInteger(index, Integer.MIN_VALUE);
		return currentValue;
	}

	@Override
	protected void onBindView(View view) {
		super.onBindView(view);
		// Kept so that setEnabled can rebuild the buttons in the same row later.
		mView = view;
		bindButtons();
	}

	@Override
	protected void onClick() {
		super.onClick();
	}

	/**
	 * Runs on every bind and on every setEnabled once a view exists. A reused row still holds the
	 * buttons it was given before, maybe for another preference, so they are removed first.
	 * Buttons are 75 x 30 dp, so at density 2 they are 150 x 60 px.
	 */
	private void bindButtons() {
		choicePreferenceLayout = (LinearLayout) mView.findViewById(R.id.choiceWidgetLayout);
		choicePreferenceLayout.removeAllViews();

		float density = getContext().getResources().getDisplayMetrics().density;
		// A single LayoutParams is shared by every button added to this row.
		final LinearLayout.LayoutParams lp =
				new LinearLayout.LayoutParams((int) (75f * density), (int) (30 * density));
		lp.gravity = Gravity.CENTER_VERTICAL;
		// Each special key returns early, so that row holds only its one button and none of the
		// choice buttons.
		if (getKey().equals("fb_like")) {
			if (choicePreferenceLayout.findViewWithTag("FBLikeBtn") != null) {
				return;
			}
			final CrossButton fbButton = new CrossButton(getContext(), null, R.style.preferenceButton);
			fbButton.setPlayerIdx(10);
			fbButton.setTag("FBLikeBtn");
			fbButton.setTextToDisplay("Like");
			choicePreferenceLayout.addView(fbButton, lp);

			fbButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/djapp")));
				}
			});
			return;
		} else if (getKey().equals("midi_control")) {
			if (choicePreferenceLayout.findViewWithTag("MidiCtrlBtn") != null) {
				return;
			}
			final CrossButton mcButton = new CrossButton(getContext(), null, R.style.preferenceButton);
			mcButton.setPlayerIdx(10);
			mcButton.setTag("MidiCtrlBtn");
			mcButton.setTextToDisplay("Connect");
			choicePreferenceLayout.addView(mcButton, lp);

			mcButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only an Activity host can return a result. It receives
					// connectToMidiController=true and is finished, so whoever started it gets
					// that result.
					if (getContext() instanceof Activity) {
						Intent data = new Intent();
						data.putExtra("connectToMidiController", true);
						((Activity) getContext()).setResult(Activity.RESULT_OK, data);
						((Activity) getContext()).finish();
					}
				}
			});
			return;
		} else if (getKey().equals("audio_mix_mode") && !InAppBillingManager.isPackPurchased("advanced_audio")) {
			if (choicePreferenceLayout.findViewWithTag("AudioInApp") == null) {
				final CrossButton inappButton = new CrossButton(getContext(), null, R.style.preferenceButton);

				inappButton.setBackgroundResource(R.drawable.btn_android_green);
				inappButton.setTag("AudioInApp");
				inappButton.setTextToDisplay(getContext().getString(R.string.buy_in_app));
				choicePreferenceLayout.addView(inappButton, lp);

				inappButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// No purchase starts when the billing manager is null or the context is
						// not an Activity.
						if (CrossDJApplication.iabManager != null) {
							if (getContext() instanceof Activity) {
								CrossDJApplication.iabManager.buyInapp("advanced_audio", ((Activity) getContext()));
							}
						}
					}
				});
			}
			setSummary(R.string.advanced_audio_in_app_summary);
			return;
		} else if (getKey().equals("audio_mix_mode") && !isEnabled()) {
			if (choicePreferenceLayout.findViewWithTag(R.string.force) != null) {
				return;
			}
			final CrossButton enableButton = new CrossButton(getContext(), null, R.style.preferenceButton);

			enableButton.setPlayerIdx(10);
			enableButton.setTag(R.string.force);
			enableButton.setTextToDisplay(getContext().getString(R.string.force));
			choicePreferenceLayout.addView(enableButton, lp);

			enableButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// setEnabled(true) runs bindButtons again, which clears the row and, now that
					// it is enabled, builds the choice buttons.
					choicePreferenceLayout.removeView(enableButton);
					if (!isEnabled()) {
						setEnabled(true);
					}

				}
			});
			return;
		}
		for (int i = 0; i < displayableChoices.length; i++) {
			final CrossButton choiceButton = new CrossButton(getContext(), null, R.style.preferenceButton);
			choiceButton.setPlayerIdx(10);
			choiceButton.setTextToDisplay(displayableChoices[i].toString());
			final int value = choiceValues[i];
			choiceButton.setTag(value);
			choicePreferenceLayout.addView(choiceButton, lp);

			choiceButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The tag holds the button's int value: tapping the second of values {2, 4, 8}
					// gives 4. Tapping the button already selected changes nothing.
					final int possibleValue = (Integer) v.getTag();
					boolean changed = possibleValue != currentValue;

					// callChangeListener can veto the change; then nothing is stored and the
					// selection stays as it was.
					if (changed && callChangeListener(v.getTag())) {
						currentValue = possibleValue;
						persistInt(currentValue); // WARNING persistInt works for Integer, other types have to use specific methods

						//Manual toggle
						for (int i = 0; i < choicePreferenceLayout.getChildCount(); i++) {
							choicePreferenceLayout.getChildAt(i).setSelected(false);
						}

						v.setSelected(true);
					}
				}
			});

			// On each rebuild, the button whose value equals the current value starts selected.
			if (value == currentValue) {
				choiceButton.setSelected(true);
			}
		}
	}

	@Override
	protected View onCreateView(ViewGroup parent) {
		View view = super.onCreateView(parent);
		return view;
	}

	@Override
	public void setEnabled(boolean enabled) {
		// The row is rebuilt only once a view was bound; before that, onBindView builds it.
		super.setEnabled(enabled);
		if (mView != null) {
			bindButtons();
		}
	}
}

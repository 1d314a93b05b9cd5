package com.syvoria.unica;

import android.content.Context;
import android.preference.EditTextPreference;
import android.util.AttributeSet;

/**
 * The PIN entry of the settings screen (setup_fragment). The PIN is kept only as a token:
 * SetupFragment's change listener encrypts it and refuses the change, so nothing typed here is
 * stored as text.
 */
public class TokenEditTextPreference extends EditTextPreference {

    /**
     * The two-argument constructor is the one used when the preference is inflated from XML.
     */
    public TokenEditTextPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

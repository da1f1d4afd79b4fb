package com.lannoren.appmakerstorenative.utils;

import android.text.TextUtils;
import android.util.Patterns;

import com.rengwuxian.materialedittext.MaterialEditText;
import com.rengwuxian.materialedittext.validation.METValidator;

import java.util.ArrayList;
import java.util.List;

/**
 * Validates several fields at once: every field gets all its validators run, so each shows its
 * error, and the result is whether all passed.
 */
public class MaterialEditTextMassValidator {

    /**
     * Parallel lists: validators.get(i) belongs to fields.get(i). A field may be added several
     * times with different validators.
     */
    private final List<MaterialEditText> fields = new ArrayList<>();
    private final List<METValidator> validators = new ArrayList<>();

    public void add(MaterialEditText field, METValidator validator) {
        fields.add(field);
        validators.add(validator);
    }

    /**
     * Every field is checked, without stopping at the first failure, in the order the pairs were
     * added; so a field's earlier validators take precedence.
     */
    public boolean validate() {
        boolean valid = true;
        List<MaterialEditText> failed = new ArrayList<>();
        for (int i = 0; i < fields.size(); i++) {
            MaterialEditText field = fields.get(i);
            // A field's first failing validator sets its error; later ones do not overwrite it.
            if (!failed.contains(field) && !field.validateWith(validators.get(i))) {
                failed.add(field);
                valid = false;
            }
        }
        return valid;
    }

    /**
     * Fails on empty text and on text of spaces only.
     */
    public static class EmptyValidator extends METValidator {
        public EmptyValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        public boolean isValid(CharSequence text, boolean isEmpty) {
            return !isEmpty && !TextUtils.isEmpty(text.toString().trim());
        }
    }

    /** An empty field passes: pair it with EmptyValidator where the field is obligatory. */
    public static class EmailValidator extends METValidator {
        public EmailValidator(String errorMessage) {
            super(errorMessage);
        }

        @Override
        public boolean isValid(CharSequence text, boolean isEmpty) {
            return isEmpty || Patterns.EMAIL_ADDRESS.matcher(text.toString().trim()).matches();
        }
    }

    public static class LengthValidator extends METValidator {
        private final int minLength;

        public LengthValidator(String errorMessage, int minLength) {
            super(errorMessage);
            this.minLength = minLength;
        }

        @Override
        public boolean isValid(CharSequence text, boolean isEmpty) {
            // Counts untrimmed characters, so spaces count towards the minimum; empty text passes
            // only when minLength is 0 or less.
            return text.length() >= minLength;
        }
    }
}

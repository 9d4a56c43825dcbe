package bratania.android.lockpattern;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.application.taf.wear.commun.R;
import com.brivazo.common.lockPattern.PatternUtils;
import com.brivazo.common.lockPattern.PatternView;

import java.util.Arrays;
import java.util.List;

/**
 * Pattern screen in compare mode: the pattern drawn is hashed like the admin pattern
 * (PatternUtils.hashPattern, 3) and compared with the one given to the builder. A match finishes
 * with RESULT_OK; a wrong pattern is shown as wrong and may be drawn again.
 */
public class LockPatternActivity extends Activity {
    public static final String ACTION_COMPARE_PATTERN = LockPatternActivity.class.getName() + ".COMPARE_PATTERN";
    private static final String EXTRA_PATTERN = LockPatternActivity.class.getName() + ".PATTERN";

    public static class IntentBuilder {
        private final Intent intent;

        public IntentBuilder(Context context, Class<? extends LockPatternActivity> clazz, String action) {
            intent = new Intent(action, null, context, clazz);
        }

        public IntentBuilder setPattern(char[] pattern) {
            intent.putExtra(EXTRA_PATTERN, pattern);
            return this;
        }

        public Intent build() {
            return intent;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.lock_pattern_activity);
        final TextView message = findViewById(R.id.pl_message_text);
        final PatternView patternView = findViewById(R.id.pl_pattern);
        patternView.setOnPatternListener(new PatternView.OnPatternListener() {
            @Override
            public void onPatternStart() {
                patternView.setDisplayMode(PatternView.DisplayMode.Correct);
            }

            @Override
            public void onPatternCleared() {
            }

            @Override
            public void onPatternCellAdded(List<PatternView.Cell> pattern) {
            }

            @Override
            public void onPatternDetected(List<PatternView.Cell> pattern) {
                if (Arrays.equals(getIntent().getCharArrayExtra(EXTRA_PATTERN), PatternUtils.hashPattern(pattern, 3))) {
                    setResult(RESULT_OK);
                    finish();
                } else {
                    message.setText(R.string.pl_wrong_pattern);
                    patternView.setDisplayMode(PatternView.DisplayMode.Wrong);
                }
            }
        });
    }
}

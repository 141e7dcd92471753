/*
 * Drives one of the two sample activities under Robolectric and prints what a user would see as
 * text. The run test picks the activity from the example system property and builds it through
 * start-up. It prints the view tree, finds and clicks the start control, then polls TestSupport
 * for the first alert dialog and prints it, or reprints the screen when none arrives in time.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import net.ixvatro.sqmk.android.lib.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// サンプルの起動: Robolectric の上で Android のようにゲームを起動し、スタートを押して画面を表示する
// example/run activity|dialog から使う (-Dexample=activity|dialog)。
// アプリのクラス (IXVATROApplication) は src/test/resources/robolectric.properties が指定する:
// リソース APK を作らないので、Robolectric は example/AndroidManifest.xml を読まない
@RunWith(RobolectricTestRunner.class)
public class ExampleRunner {

    @Test
    public void run() throws Exception {
        // It runs first so that the activity setup below already sees the reset state.
        TestSupport.reset();    // インストールされた APK と同じく署名を付ける
        Application app = RuntimeEnvironment.getApplication();
        // Any value other than exactly dialog, including an unset property, selects the
        // LoginActivity sample.
        boolean dialogMode = "dialog".equals(System.getProperty("example"));
        Class<? extends Activity> start = dialogMode ? ExampleDialogActivity.class : ExampleGameActivity.class;
        // setup() takes the activity through create, start, resume and becoming visible, so its
        // views exist before printing.
        Activity activity = Robolectric.buildActivity(start).setup().get();
        System.out.println("== " + activity.getClass().getSimpleName() + " (" + app.getClass().getSimpleName() + ")");
        printViews(activity.getWindow().getDecorView(), "");

        System.out.println("== tap START");
        // findStart returns null when nothing matches, which ends the run with an exception here.
        findStart(activity.getWindow().getDecorView()).performClick();
        AlertDialog dialog = waitDialog();
        if (dialog == null) {
            System.out.println("(no dialog)");
            printViews(activity.getWindow().getDecorView(), "");
        } else {
            printDialog(dialog);
        }
    }

    // スタートボタン: タイトル画面の左の画像ボタン、または "START" のボタン
    private static View findStart(View iView) {
        // Depth-first search in child order returning the first match: an image button anchored to
        // its parent's left edge, or a button whose text is exactly START.
        if (iView instanceof ImageButton && isLeft(iView)
                || iView instanceof Button && "START".contentEquals(((Button) iView).getText())) {
            return iView;
        }
        if (iView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) iView).getChildCount(); i++) {
                View found = findStart(((ViewGroup) iView).getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * True only for views laid out in a RelativeLayout with ALIGN_PARENT_LEFT set; getRules holds
     * a nonzero entry for a set rule and zero otherwise.
     */
    private static boolean isLeft(View iView) {
        return iView.getLayoutParams() instanceof RelativeLayout.LayoutParams
                && ((RelativeLayout.LayoutParams) iView.getLayoutParams()).getRules()[RelativeLayout.ALIGN_PARENT_LEFT] != 0;
    }

    /**
     * Prints visible views depth-first with one indent throughout, so the output is flat; a hidden
     * view hides its whole subtree because the return comes before recursion. Image buttons read
     * START when left-aligned and END otherwise, and blank text views are skipped.
     */
    private static void printViews(View iView, String iIndent) {
        if (iView.getVisibility() != View.VISIBLE) return;
        if (iView instanceof ImageButton) {
            System.out.println(iIndent + "[image button: " + (isLeft(iView) ? "START" : "END") + "]");
        } else if (iView instanceof Button) {
            System.out.println(iIndent + "[button: " + ((Button) iView).getText() + "]");
        } else if (iView instanceof TextView && ((TextView) iView).getText().toString().trim().length() > 0) {
            System.out.println(iIndent + ((TextView) iView).getText().toString().replace("\t", " "));
        }
        if (iView instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) iView).getChildCount(); i++) {
                printViews(((ViewGroup) iView).getChildAt(i), iIndent);
            }
        }
    }

    // 通信と UI スレッドを回し、最初の確認・お知らせダイアログを待つ (最大20秒)
    private static AlertDialog waitDialog() {
        // Polls every 20 ms until 20000 ms have passed, about a thousand checks at most; an
        // interrupt gives up at once and reports no dialog.
        long end = System.currentTimeMillis() + 20000;
        while (System.currentTimeMillis() < end) {
            AlertDialog dialog = TestSupport.dialog();
            if (dialog != null) return dialog;
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                return null;
            }
        }
        return null;
    }

    private static void printDialog(AlertDialog iDialog) {
        System.out.println("== dialog: " + shadowOf(iDialog).getTitle());
        System.out.println(shadowOf(iDialog).getMessage());
        // Only the positive and negative buttons are printed, and only when they exist with
        // non-empty text.
        for (int which : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEGATIVE}) {
            Button button = iDialog.getButton(which);
            if (button != null && button.getText().length() > 0) {
                System.out.println("[button: " + button.getText() + "]");
            }
        }
    }
}

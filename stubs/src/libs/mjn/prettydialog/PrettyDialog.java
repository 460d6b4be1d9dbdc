// Stand-in for the PrettyDialog library, which no registry here serves: a plain dialog with a title,
// an icon, a message and one button per addButton call.
package libs.mjn.prettydialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public class PrettyDialog extends Dialog {
    private final LinearLayout layout;
    private final TextView title;
    private final ImageView icon;
    private final TextView message;

    public PrettyDialog(Context context) {
        super(context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(32, 32, 32, 32);
        title = new TextView(context);
        title.setTextSize(20);
        icon = new ImageView(context);
        message = new TextView(context);
        layout.addView(title);
        layout.addView(icon);
        layout.addView(message);
        setContentView(layout);
    }

    public PrettyDialog setTitle(String text) {
        super.setTitle(text);
        title.setText(text);
        return this;
    }

    public PrettyDialog setMessage(String text) {
        message.setText(text);
        return this;
    }

    public PrettyDialog setIcon(int resId) {
        icon.setImageResource(resId);
        return this;
    }

    public PrettyDialog addButton(String text, int textColor, int backgroundColor, PrettyDialogCallback callback) {
        Button button = new Button(getContext());
        button.setText(text);
        button.setTextColor(getContext().getColor(textColor));
        button.setBackgroundColor(getContext().getColor(backgroundColor));
        button.setOnClickListener(view -> callback.onClick());
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        params.topMargin = 16;
        layout.addView(button, params);
        return this;
    }
}

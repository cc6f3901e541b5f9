/*
 * A dialog built from the custom_dialog layout, which the constructor sets first; each setter and
 * getButton then looks up its view by id in that layout. setTitle fills the layout's title view,
 * not the window title.
 */
package jp.ne.obbelor.googleplay_hoshikare;

import android.app.Dialog;
import android.content.Context;
import android.widget.Button;
import android.widget.TextView;

/**
 * タイトル、本文、ボタン1つのダイアログ
 */
public class CustomDialog extends Dialog {
	public CustomDialog(Context context, int theme) {
		super(context, theme);
		setContentView(R.layout.custom_dialog);
	}

	@Override
	public void setTitle(CharSequence title) {
		((TextView)findViewById(R.id.dialogTitle)).setText(title);
	}

	public void setText(String text) {
		((TextView)findViewById(R.id.dialogText)).setText(text);
	}

	public void setButton(String label) {
		getButton().setText(label);
	}

	public Button getButton() {
		return (Button)findViewById(R.id.dialogButton);
	}
}

/* Stand-in for the Crisp chat SDK (im.crisp:crisp-sdk is not served here): only the members the app calls. */
package im.crisp.client.internal.v;

import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.Map;

import im.crisp.client.external.ChatActivity;
import im.crisp.client.external.Crisp;

/** The chat box: shows who is chatting and the session data the app gave. */
public class g extends Fragment {
    public g() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        StringBuilder text = new StringBuilder(String.valueOf(Crisp.getUserNickname()));
        for (Map.Entry<String, String> entry : Crisp.getSessionStrings().entrySet()) {
            text.append('\n').append(entry.getKey()).append(": ").append(entry.getValue());
        }
        TextView view = new TextView(inflater.getContext());
        view.setText(text);
        view.setTextColor(Color.BLACK);
        view.setBackgroundColor(Color.WHITE);
        view.setPadding(32, 32, 32, 32);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        ((ChatActivity) requireActivity()).setupBottomSheet();
    }
}

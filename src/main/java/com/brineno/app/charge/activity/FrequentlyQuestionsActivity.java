/*
 * Shows the FAQ as a list built from two string arrays, pairing each question with the answer at
 * the same index.
 */
package com.brineno.app.charge.activity;

import android.content.Context;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.brineno.app.charge.G;
import com.brineno.app.charge.adapter.FaqAdapter;
import com.brineno.app.charge.model.FaqItem;
import com.elmiyou.app.R;

/**
 * FAQ screen backed by the shared G.faqList. The list is filled here and cleared on every
 * exit, so the next visit rebuilds it.
 */
public class FrequentlyQuestionsActivity extends PurchaseActivity {

    public ArrayAdapter adapter;


    /**
     * G.currentActivity is set before super.onResume, and the list refreshes on each return to the
     * screen.
     */
    @Override
    protected void onResume() {
        G.currentActivity = this;
        super.onResume();

        if (adapter != null) adapter.notifyDataSetChanged();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_frequently_questions);

        setupActionBar();

        logoText.setText(G.appContext.getString(R.string.frequently_questions));
        drawerIcon.setVisibility(View.GONE);
        backIcon.setVisibility(View.VISIBLE);

        logoLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //vibration
                Vibrator vibe = (Vibrator) G.appContext.getSystemService(Context.VIBRATOR_SERVICE);
                vibe.vibrate(30);

                // Clearing the list here lets the next onCreate refill it from resources.
                G.faqList.clear();

                G.isExiting = false;
                finish();
            }
        });

        ListView listView = findViewById(R.id.lstContent);

        adapter = new FaqAdapter(G.faqList);

        String[] questions = getResources().getStringArray(R.array.questions);
        String[] answers = getResources().getStringArray(R.array.answers);

        // The list is filled only when it is empty, so an onCreate without a preceding exit, such
        // as after a rotation, does not add the items twice.
        if (G.faqList.size() == 0) {
            // Iterates by question count; the answers array must have at least that many entries,
            // or answers[i] throws ArrayIndexOutOfBoundsException.
            for (int i = 0; i < questions.length; i++) {
                FaqItem faqItem = new FaqItem();
                faqItem.title = questions[i];
                faqItem.description = answers[i];
                G.faqList.add(faqItem);
            }
        }

        listView.setAdapter(adapter);

        adapter.notifyDataSetChanged();
    }


    @Override
    public void onBackPressed() {
        G.faqList.clear();

        G.isExiting = false;
        finish();

        super.onBackPressed();
    }
}

/*
 * Builds the home list in onCreate from the class-name array in resources. For each row the
 * adapter turns the name into a component of this app's package and shows that component's
 * manifest label, or its short class name when the lookup fails. A tap starts that component, and
 * the array's order is the row order.
 */
package com.ixlerel.dev500880.app740109;

import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * The home screen: lists the screens named in {@code R.array.activity_000_classes} by their
 * manifest labels; a tap opens that screen.
 */
public class Activity_000 extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_000);
        setSupportActionBar(findViewById(R.id.toolbar));
        RecyclerView recycler = findViewById(R.id.recycler);
        recycler.setLayoutManager(new ColumnGridLayoutManager(this, 1));
        recycler.setAdapter(new ScreenAdapter(getResources().getStringArray(R.array.activity_000_classes)));
    }

    private class ScreenAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final String[] classNames;

        ScreenAdapter(String[] classNames) {
            this.classNames = classNames;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View row = LayoutInflater.from(parent.getContext()).inflate(R.layout.activity_000_row, parent, false);
            // RecyclerView.ViewHolder is abstract, so an empty anonymous subclass wraps the row,
            // which the bind step then casts to a TextView.
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            // The package comes from this activity, so each array entry must be a full class name
            // inside this app.
            final ComponentName screen = new ComponentName(Activity_000.this, classNames[position]);
            CharSequence label;
            try {
                label = getPackageManager().getActivityInfo(screen, 0).loadLabel(getPackageManager());
            } catch (PackageManager.NameNotFoundException e) {
                // Reached when the class is not declared in the manifest; for
                // com.ixlerel.dev500880.app740109.Activity_005 this shows ".Activity_005".
                label = screen.getShortClassName();
            }
            ((TextView) holder.itemView).setText(label);
            // Set again on every bind because rows are reused; the final screen captured here
            // makes each row open its own class.
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent().setComponent(screen));
                }
            });
        }

        @Override
        public int getItemCount() {
            return classNames.length;
        }
    }
}

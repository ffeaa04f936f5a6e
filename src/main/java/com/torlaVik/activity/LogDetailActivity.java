/*
 * Loads the queued signals once from DatabaseHelper and hands that same list to
 * OfflineLogsAdapter. An ItemTouchHelper forwards each drag and swipe to the adapter by adapter
 * position. The empty-state text is set from that shared list at load and again after every swipe.
 */
package com.torlaVik.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torlaVik.R;
import com.torlaVik.adapter.OfflineLogsAdapter;
import com.torlaVik.database.DatabaseHelper;
import com.torlaVik.model.AllSignalModel;

import java.util.List;

/**
 * The offline log: the signals waiting in the database queue. Rows can be dragged to a new place
 * or swiped off the list; both change only the list on screen.
 */
public class LogDetailActivity extends OrbisActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_log_detail);
        RecyclerView rvOfflineLogs = findViewById(R.id.rvOfflineLogs);
        final TextView txtNoData = findViewById(R.id.txtNoData);
        // The list is final and shared with the adapter, because the swipe callback checks it for
        // emptiness after onItemDismiss. That check reflects a removal only when the adapter
        // removes from this same list object.
        final List<AllSignalModel> signals = new DatabaseHelper(this).getAllSignals();
        final OfflineLogsAdapter adapter = new OfflineLogsAdapter(this, signals);
        rvOfflineLogs.setLayoutManager(new LinearLayoutManager(this));
        rvOfflineLogs.setAdapter(adapter);
        // The empty-state text shows only when the queue had no signals at load.
        txtNoData.setVisibility(signals.isEmpty() ? View.VISIBLE : View.GONE);

        new ItemTouchHelper(new ItemTouchHelper.Callback() {
            @Override
            public int getMovementFlags(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder) {
                // Drag is allowed up or down and swipe left or right, so one callback handles both
                // reordering and removal.
                return makeMovementFlags(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT | ItemTouchHelper.RIGHT);
            }

            @Override
            public boolean onMove(@NonNull RecyclerView recyclerView, @NonNull RecyclerView.ViewHolder viewHolder, @NonNull RecyclerView.ViewHolder target) {
                // Positions are read at the moment of the move. The adapter's return value tells
                // ItemTouchHelper whether the drag step was applied.
                return adapter.onItemMove(viewHolder.getAdapterPosition(), target.getAdapterPosition());
            }

            @Override
            public void onSwiped(@NonNull RecyclerView.ViewHolder viewHolder, int direction) {
                adapter.onItemDismiss(viewHolder.getAdapterPosition());
                // Re-checked after every swipe, so removing the last row brings the empty-state
                // text back.
                txtNoData.setVisibility(signals.isEmpty() ? View.VISIBLE : View.GONE);
            }
        }).attachToRecyclerView(rvOfflineLogs);

        findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
}

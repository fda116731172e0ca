/*
 * Binds a list of students to RecyclerView rows, showing each name and, where the row layout has a
 * txtNfc view, the card code. The colour for the picked row comes from a selectedPosition fixed
 * when the adapter is built. Row clicks go to the one listener set through setOnItemClickListener,
 * together with the student and the holder's current adapter position. A subclass changes only the
 * row layout, through getRowLayout; onCreateViewHolder inflates that layout and the ViewHolder
 * looks up its two text views in it.
 */
package com.example.alvaro.myapplication;

import android.support.v4.content.ContextCompat;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

/**
 * One row a student; the row at selectedPosition (-1 for none) is set apart by its colour.
 */
public class AdapterListStudent extends RecyclerView.Adapter<AdapterListStudent.ViewHolder> {

    public interface OnItemClickListener {
        void onItemClick(View view, Student student, int position);
    }

    private final List<Student> students;
    /**
     * Final, so a different pick needs a new adapter.
     */
    private final int selectedPosition;
    /**
     * Null until set, and while it is null, clicks do nothing.
     */
    private OnItemClickListener listener;

    public AdapterListStudent(List<Student> students, int selectedPosition) {
        this.students = students;
        this.selectedPosition = selectedPosition;
    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    protected int getRowLayout() {
        return R.layout.item_student;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself.
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(getRowLayout(), parent, false));
    }

    @Override
    public void onBindViewHolder(final ViewHolder holder, int position) {
        final Student student = students.get(position);
        holder.txtName.setText(student.getName());
        // findViewById gives null when the inflated layout has no txtNfc view, so only layouts
        // that have one show the code.
        if (holder.txtNfc != null) {
            holder.txtNfc.setText(student.getNfc());
        }
        // Every row gets a colour, not only the picked one, because a recycled row would otherwise
        // keep its old background; 0 is transparent.
        holder.itemView.setBackgroundColor(position == selectedPosition
                ? ContextCompat.getColor(holder.itemView.getContext(), R.color.selected_student) : 0);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // The position is read at click time, not captured at bind time, because the
                    // bound position can go stale; it is NO_POSITION (-1) while the list is
                    // changing.
                    listener.onItemClick(view, student, holder.getAdapterPosition());
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return students.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView txtName;
        final TextView txtNfc;

        ViewHolder(View itemView) {
            super(itemView);
            txtName = itemView.findViewById(R.id.txtName);
            txtNfc = itemView.findViewById(R.id.txtNfc);
        }
    }
}

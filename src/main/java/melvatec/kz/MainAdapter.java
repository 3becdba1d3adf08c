/*
 * Backs the main list with an index list, pos, that maps each visible row to an entry in the
 * parallel arabic and kazakh arrays. filter rebuilds pos and the bind step reads through it. Each
 * row's view tag holds the real index so clicks report it, and the bookmarked index shows a
 * marker.
 */
package melvatec.kz;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

final class MainAdapter extends RecyclerView.Adapter<MainAdapter.MyViewHolder> {
    /**
     * Visible rows in display order: 0 to 113 when unfiltered, an ascending subset after
     * filtering.
     */
    private List<Integer> pos = new ArrayList<>();
    private final String[] arabic;
    private final String[] kazakh;
    /**
     * -1 when nothing is bookmarked, which matches no row.
     */
    private int bookmarkPosition;
    private final Main.SuraClickedListener clickListener;

    MainAdapter(String[] arabic, String[] kazakh, int bookmarkPosition, Main.SuraClickedListener clickListener) {
        this.arabic = arabic;
        this.kazakh = kazakh;
        this.bookmarkPosition = bookmarkPosition;
        this.clickListener = clickListener;
        setInitialPositions();
    }

    @Override
    public MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.main_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The tag is set in onBindViewHolder, so a recycled view reports the entry it
                // currently shows.
                clickListener.clicked(((int) view.getTag()));
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(MyViewHolder holder, int position) {
        int actualPos = pos.get(position);
        holder.bookmark.setVisibility(bookmarkPosition == actualPos ? View.VISIBLE : View.GONE);
        // Numbers are shown one-based, so index 0 is displayed as 1.
        holder.num.setText(String.valueOf(actualPos + 1));
        holder.arabic.setText(this.arabic[actualPos]);
        holder.kazakh.setText(this.kazakh[actualPos]);
        holder.itemView.setTag(actualPos);
    }

    @Override
    public int getItemCount() {
        return this.pos.size();
    }

    public void filter(String q) {
        // Skips the rebuild when the query is empty and all 114 rows are already listed, such as
        // when an unused search field collapses.
        if (q.isEmpty() && pos.size() == 114) {
            return;
        }
        pos.clear();
        if (q.isEmpty()) {
            setInitialPositions();
        } else {
            String lowerCaseRequest = q.toLowerCase();
            for (int i = 0; i < 114; i++) {
                // A row matches when the query equals its one-based number or is a
                // case-insensitive substring of either text. For example, "2" matches index 1 by
                // number, plus any entry whose text contains "2".
                if (String.valueOf(i + 1).equals(lowerCaseRequest) ||
                        this.arabic[i].toLowerCase().contains(lowerCaseRequest) ||
                        this.kazakh[i].toLowerCase().contains(lowerCaseRequest)) {
                    pos.add(i);
                }
            }
        }
        notifyDataSetChanged();
    }

    private void setInitialPositions() {
        for (int i = 0; i < 114; i++) {
            pos.add(i);
        }
    }

    void updateBookmark(int bookmarkPosition) {
        // Redraws only when the index changes, because the menu calls this on every rebuild.
        if (this.bookmarkPosition != bookmarkPosition) {
            this.bookmarkPosition = bookmarkPosition;
            notifyDataSetChanged();
        }
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        ImageView bookmark;
        TextView num;
        TextView arabic;
        TextView kazakh;

        MyViewHolder(View view) {
            super(view);
            bookmark = view.findViewById(R.id.bookmark);
            num = view.findViewById(R.id.num);
            arabic = view.findViewById(R.id.arabic);
            kazakh = view.findViewById(R.id.kazakh);
        }
    }
}

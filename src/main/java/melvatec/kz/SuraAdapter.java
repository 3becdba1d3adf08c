/*
 * Binds the rows of a sura to a RecyclerView: each row shows its number, a bookmark marker and
 * five parallel text arrays, each shown or hidden by its own flag. The row count is taken from
 * kazakh, so the other arrays need at least that many entries. Each row view is tagged with its
 * bound position, which the click listeners set once per view report to Sura.AyatClickListener.
 * The update methods change display state and redraw every row only when a value actually differs.
 */
package melvatec.kz;

import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

final class SuraAdapter extends RecyclerView.Adapter<SuraAdapter.MyViewHolder> {

    private final Sura.AyatClickListener clickListener;
    private final String[] arabic, translit, kazakh, kokzh, russian;
    private boolean showArabic, showTranslit, showKazakh, showKokzh, showRussian;
    private int fontSize;
    private Typeface arabicFont;
    private int bookmarkPosition;
    private final boolean noBism;
    /**
     * -1 means nothing is playing. The row at this position is drawn as selected.
     */
    private int playingPosition = -1;

    SuraAdapter(String[] arabic, String[] translit, String[] kazakh, String[] kokzh, String[] russian,
                boolean showArabic, boolean showTranslit, boolean showKazakh, boolean showKokzh, boolean showRussian,
                Typeface arabicFont, int fontSize,
                boolean noBism,
                int bookmarkPosition,
                Sura.AyatClickListener clickListener) {
        this.arabic = arabic;
        this.translit = translit;
        this.kazakh = kazakh;
        this.kokzh = kokzh;
        this.russian = russian;
        this.showArabic = showArabic;
        this.showTranslit = showTranslit;
        this.showKazakh = showKazakh;
        this.showKokzh = showKokzh;
        this.showRussian = showRussian;
        this.arabicFont = arabicFont;
        this.fontSize = fontSize;
        this.noBism = noBism;
        this.bookmarkPosition = bookmarkPosition;
        this.clickListener = clickListener;
    }

    @NonNull
    @Override
    public MyViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.sura_item, parent, false);
        MyViewHolder holder = new MyViewHolder(view);
        // The listeners read the tag set in onBindViewHolder rather than capturing a position, so
        // recycled views report the row they currently show.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                clickListener.clicked((Integer) view.getTag());
            }
        });
        view.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                clickListener.longClick((Integer) view.getTag());
                return true;
            }
        });
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull MyViewHolder holder, int position) {
        holder.num.setText(getNumber(position));

        // INVISIBLE keeps the marker's space, so row layout does not shift when the bookmark
        // moves.
        holder.bookmark.setVisibility(position == bookmarkPosition ? View.VISIBLE : View.INVISIBLE);

        holder.arabic.setText(arabic[position]);
        holder.arabic.setTypeface(arabicFont);
        holder.arabic.setVisibility(showArabic ? View.VISIBLE : View.GONE);
        holder.arabic.setTextSize(TypedValue.COMPLEX_UNIT_SP, fontSize);
        holder.kazakh.setText(kazakh[position]);
        holder.kazakh.setVisibility(showKazakh ? View.VISIBLE : View.GONE);
        holder.translit.setText(translit[position]);
        holder.translit.setVisibility(showTranslit ? View.VISIBLE : View.GONE);
        holder.kokzh.setText(kokzh[position]);
        holder.kokzh.setVisibility(showKokzh ? View.VISIBLE : View.GONE);
        holder.russian.setText(russian[position]);
        holder.russian.setVisibility(showRussian ? View.VISIBLE : View.GONE);

        // This tag must be set on every bind, or a recycled view would report a stale position on
        // click.
        holder.itemView.setTag(position);
        holder.itemView.setSelected(position == playingPosition);
    }

    /**
     * Without noBism, row 0 is the opening line and gets no number (null), so position 3 shows
     * "3". With noBism, positions shift by one, so position 0 shows "1".
     */
    private String getNumber(int position) {
        if (noBism) position++;
        return position == 0 ? null : String.valueOf(position);
    }

    @Override
    public int getItemCount() {
        // Length of kazakh defines how many rows exist.
        return kazakh.length;
    }

    void update(boolean showArabic, boolean showTranslit, boolean showKazakh, boolean showKokzh, boolean showRussian) {
        if (this.showArabic != showArabic
                || this.showTranslit != showTranslit
                || this.showKazakh != showKazakh
                || this.showKokzh != showKokzh
                || this.showRussian != showRussian) {
            this.showArabic = showArabic;
            this.showTranslit = showTranslit;
            this.showKazakh = showKazakh;
            this.showKokzh = showKokzh;
            this.showRussian = showRussian;
            notifyDataSetChanged();
        }
    }

    void updateBookmark(int bookmarkPosition) {
        if (this.bookmarkPosition != bookmarkPosition) {
            this.bookmarkPosition = bookmarkPosition;
            notifyDataSetChanged();
        }
    }

    public void updatePlayingPosition(int playingPosition) {
        if (this.playingPosition != playingPosition) {
            this.playingPosition = playingPosition;
            notifyDataSetChanged();
        }
    }

    public void updateFont(Typeface arabicFont, int fontSize) {
        // Typefaces are compared by reference, so an equal but separate instance still triggers a
        // redraw.
        if (this.arabicFont != arabicFont || this.fontSize != fontSize) {
            this.arabicFont = arabicFont;
            this.fontSize = fontSize;
            notifyDataSetChanged();
        }
    }

    /**
     * Looks up the row's views once so that binding does not search the layout again.
     */
    class MyViewHolder extends RecyclerView.ViewHolder {

        View root;
        TextView num;
        ImageView bookmark;
        TextView arabic, translit, kazakh, kokzh, russian;

        MyViewHolder(View root) {
            super(root);
            this.root = root;
            num = root.findViewById(R.id.num);
            bookmark = root.findViewById(R.id.bookmark);
            arabic = root.findViewById(R.id.arabic);
            translit = root.findViewById(R.id.translit);
            kazakh = root.findViewById(R.id.kazakh);
            kokzh = root.findViewById(R.id.kokzh);
            russian = root.findViewById(R.id.russian);
        }
    }
}

/*
 * Renders notification items from the list it is given, optionally in reverse order and with row
 * numbers, and reports PDF icon taps and row taps through eventsListener. A row tap flips the
 * item's Checked flag in place, so the owner reads marks straight from its own list.
 * AssistListItemData holds one notification and, when BBCode display is chosen, a Spanned text
 * converted once at construction.
 */
package by.valvirix.d1bdg.s2mobile;

import android.content.Context;
import android.text.Spanned;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;

public class AssistListAdapter extends ArrayAdapter<AssistListAdapter.AssistListItemData> {
    private ArrayList<AssistListItemData> dataSet;
    Context context;
    eventsListener onEventsListener;
    public boolean backSort, showNumbers;

    public AssistListAdapter(ListView listView, ArrayList<AssistListItemData> data, Context context, boolean backSort, boolean showNumbers, eventsListener eventsLst) {
        super(context, R.layout.cert_list_item, data);
        this.dataSet = data;
        this.context = context;
        this.backSort = backSort;
        this.showNumbers = showNumbers;
        this.onEventsListener = eventsLst;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        final AssistListItemData data;
        // With backSort, row positions map from the end: with 5 items, position 0 shows item 4 and
        // position 4 shows item 0.
        if(!backSort)
            data = getItem(position);
        else
            data = getItem(getCount() - position - 1);
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.assist_list_item, parent, false);
        }
        // The listener is set again on every bind, because a recycled convertView would otherwise
        // keep the previous item's data. The tap updates the icon directly rather than calling
        // notifyDataSetChanged.
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                data.Checked = !data.Checked;
                ImageView imageViewAssistCheck = (ImageView) v.findViewById(R.id.imageViewAssistCheck);
                if(data.Checked) {
                    imageViewAssistCheck.setImageResource(R.mipmap.check_mark);
                    imageViewAssistCheck.setVisibility(View.VISIBLE);
                } else
                    imageViewAssistCheck.setVisibility(View.INVISIBLE);
                if(onEventsListener != null)
                    onEventsListener.onClickCheck(position, data);
            }
        });

        TextView textViewAssistSubject = (TextView) convertView.findViewById(R.id.textViewAssistSubject);
        textViewAssistSubject.setText(data.subject);
        TextView textViewAssistText = (TextView) convertView.findViewById(R.id.textViewAssistText);
        if(data.bbCodeView)
            textViewAssistText.setText(data.spannedText);
        else
            textViewAssistText.setText(data.text);
        TextView textViewAssistDate = (TextView) convertView.findViewById(R.id.textViewAssistDate);
        textViewAssistDate.setText(data.date);
        // Any non-null new_flag, whatever its text, gives the light background; the else branch
        // resets recycled rows.
        if(data.new_flag != null)
            convertView.setBackgroundResource(R.color.colorPrimaryLight);
        else
            convertView.setBackgroundResource(R.color.colorWhite);

        TextView textViewAssistNumber = (TextView) convertView.findViewById(R.id.textViewAssistNumber);
        if(showNumbers) {
            textViewAssistNumber.setVisibility(View.VISIBLE);
            // The number follows the row position, not the item's index, so numbering runs
            // top-down in either sort order.
            textViewAssistNumber.setText(Integer.toString(position+1));
        }
        else
            textViewAssistNumber.setVisibility(View.INVISIBLE);

        ImageView imageViewAssistPdf = (ImageView) convertView.findViewById(R.id.imageViewAssistPdf);
        if(data.PdfExists) {
            imageViewAssistPdf.setImageResource(R.mipmap.page_full);
            if(onEventsListener != null) {
                imageViewAssistPdf.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        if (onEventsListener != null)
                            onEventsListener.onClickDetail(position, data);
                    }
                });
            }
        }
        else {
            imageViewAssistPdf.setImageResource(R.mipmap.page);
            // Clearing the listener keeps a recycled row from a PDF item from opening that item.
            imageViewAssistPdf.setOnClickListener(null);
        }

        ImageView imageViewAssistCheck = (ImageView) convertView.findViewById(R.id.imageViewAssistCheck);
        // The mark is reapplied on each bind, so recycled rows show the current item's state.
        if(data.Checked) {
            imageViewAssistCheck.setImageResource(R.mipmap.check_mark);
            imageViewAssistCheck.setVisibility(View.VISIBLE);
        } else
            imageViewAssistCheck.setVisibility(View.INVISIBLE);
        return convertView;
    }

    /**
     * position is the row position, which with backSort is not the item's index in the list; pass
     * data when the item itself is needed.
     */
    interface eventsListener {
        void onClickDetail(int position, AssistListItemData data);
        void onClickCheck(int position, AssistListItemData data);
    }

    /**
     * One notification row. chid is the id sent when deleting; Checked is flipped by row taps and
     * read by the activity.
     */
    public static class AssistListItemData {
        public int hid, chid;
        public String subject, text, date, packid, link, FileName, new_flag;
        Spanned spannedText;
        public boolean PdfExists, Checked;
        boolean bbCodeView;

        public AssistListItemData(int hid, int chid, String subject, String text, String date, String packid, String link, boolean pdfExists, boolean checked, String newflag, boolean isBBCode) {
            this.hid = hid;
            this.chid = chid;
            this.subject = subject;
            this.text = text;
            this.date = date;
            this.packid = packid;
            this.link = link;
            this.PdfExists = pdfExists;
            this.Checked = checked;
            this.new_flag = newflag;
            this.bbCodeView = isBBCode;
            // Converting once here saves a BBCode parse on every bind; spannedText stays null when
            // BBCode is off, and getView then shows text.
            if(isBBCode){
                this.spannedText = Tools.BBCode2Spanned(text);
            }
        }
    }
}

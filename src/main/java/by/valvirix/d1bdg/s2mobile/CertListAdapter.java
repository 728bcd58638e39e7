/*
 * Binds a list of CertListItemData to cert_list_item rows, showing name, serial, title and
 * organisation, plus a warning icon when the serial is empty. Row taps go through OnDetailClick,
 * which the constructors install on the ListView. Icon taps go through shared listeners that read
 * the row position back from the icon's tag, so getView sets the tag together with each listener.
 * The key icon is shown only when a matching .epki file exists in the app's private directory, and
 * the second constructor adds an image-tap callback.
 */
package by.valvirix.d1bdg.s2mobile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;

public class CertListAdapter extends ArrayAdapter<CertListItemData> {

    /**
     * The same list handed to ArrayAdapter; rows are read through getItem.
     */
    private ArrayList<CertListItemData> dataSet;
    Context context;
    /**
     * Action callbacks. When no listener is given, getView leaves the key and delete icons as
     * inflated.
     */
    interface clickListener {
        void onClickDetail(int idx, CertListItemData data);
        void onClickExport(int idx, CertListItemData data);
        void onClickInfo(int idx, CertListItemData data);
        void onClickDel(int idx, CertListItemData data);
    }

    interface clickListenerEx {
        void onClickImage(int idx, CertListItemData data);
    }

    clickListener onClickListener = null;
    clickListenerEx onClickListenerEx = null;

    /**
     * Installed on the ListView, so the position comes from the framework rather than from a tag.
     */
    AdapterView.OnItemClickListener OnDetailClick = new AdapterView.OnItemClickListener(){
        @Override
        public void onItemClick(AdapterView<?> parent, View v, int position, long id ){
            if ( onClickListener != null ) {
                onClickListener.onClickDetail(position, getItem(position));
            }
        }
    };

    /**
     * One instance serves every row, so the index must come from the Integer tag that getView set
     * on the tapped icon.
     */
    View.OnClickListener OnInfoClick = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            if ( onClickListener != null ) {
                Integer Idx = (Integer)v.getTag();
                onClickListener.onClickInfo(Idx.intValue(), getItem(Idx.intValue()));
            }
        }
    };

    View.OnClickListener OnDelClick = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            if ( onClickListener != null ) {
                Integer Idx = (Integer)v.getTag();
                onClickListener.onClickDel(Idx.intValue(), getItem(Idx.intValue()));
            }
        }
    };

    View.OnClickListener OnExportClick = new View.OnClickListener(){
        @Override
        public void onClick(View v){
            if ( onClickListener != null ) {
                Integer Idx = (Integer)v.getTag();
                onClickListener.onClickDel(Idx.intValue(), getItem(Idx.intValue()));
            }
        }
    };

    /**
     * Both constructors replace any item-click listener already set on LView.
     */
    public CertListAdapter(ListView LView, ArrayList<CertListItemData> data, Context context, clickListener onClickListener) {
        super(context, R.layout.cert_list_item, data);
        this.dataSet = data;
        this.context = context;
        this.onClickListener = onClickListener;
        LView.setOnItemClickListener(OnDetailClick);
    }

    public CertListAdapter(ListView LView, ArrayList<CertListItemData> data, Context context, clickListener onClickListener, clickListenerEx onClickListenerEx) {
        super(context, R.layout.cert_list_item, data);
        this.dataSet = data;
        this.context = context;
        this.onClickListener = onClickListener;
        this.onClickListenerEx = onClickListenerEx;
        LView.setOnItemClickListener(OnDetailClick);
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        final CertListItemData item = getItem(position);

        // Recycled rows keep their earlier visibility, tags and listeners, which is why each
        // branch below sets visibility explicitly.
        if (view == null) {
            LayoutInflater inflater = LayoutInflater.from(getContext());
            view = inflater.inflate(R.layout.cert_list_item, parent, false);
        }

        ImageView ivImage;
        ((TextView) view.findViewById(R.id.textViewUserInfoGroup)).setText(item.CN);
        ivImage = (ImageView)view.findViewById(R.id.imageViewNoCert);
        ivImage.setImageResource(R.mipmap.warning);

        // An empty SN marks a certificate that is not loaded; a null SN would throw here.
        if (item.SN.isEmpty()) {
            ((TextView) view.findViewById(R.id.textViewCertSN)).setText("         Сертификат не загружен");
            ivImage.setVisibility(View.VISIBLE);
        } else {
            ((TextView) view.findViewById(R.id.textViewCertSN)).setText(item.SN);
            ivImage.setVisibility(View.INVISIBLE);
        }

        ((TextView) view.findViewById(R.id.textViewCertTitle)).setText(item.Title);
        ((TextView) view.findViewById(R.id.textViewCertO)).setText(item.O);

        if (onClickListener != null) {
            ivImage = (ImageView) view.findViewById(R.id.imageViewCertKey);
            ivImage.setImageResource(R.mipmap.tag);
            File kf = new File(context.getDir(AppInfo.S2_APP_DIR, Context.MODE_PRIVATE).getAbsoluteFile() + AppInfo.S2_APP_PATH_EPKI + item.keyId + ".epki");
            // The tag and listener are set only when the key file exists; otherwise the icon is
            // hidden.
            if (kf.isFile()) {
                ivImage.setTag(Integer.valueOf(position));
                ivImage.setOnClickListener(OnInfoClick);
                ivImage.setVisibility(View.VISIBLE);
            } else {
                ivImage.setVisibility(View.INVISIBLE);
            }

            // The delete icon is always shown and rebound whenever an action listener exists.
            ivImage = (ImageView) view.findViewById(R.id.imageViewCertDelItem);
            ivImage.setOnClickListener(OnDelClick);
            ivImage.setTag(Integer.valueOf(position));
            ivImage.setImageResource(R.mipmap.delete);
            ivImage.setVisibility(View.VISIBLE);
        }

        if (onClickListenerEx != null) {
            ivImage = (ImageView) view.findViewById(R.id.imageViewCert);
            // Unlike the shared listeners, this one is created per bind and captures item and
            // position directly instead of reading a tag.
            ivImage.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
            onClickListenerEx.onClickImage(position, item);
         }
            });
            ivImage.setTag(Integer.valueOf(position));
        }

        return view;
    }

}

/*
 * Binds a list of ProductColors.Color entries to a spinner, drawing each row with the colour's
 * name and id as text, a main swatch, a secondary swatch and a surrounding frame. getView (the
 * closed spinner) and getDropDownView (the open list) inflate the same row layout and keep its
 * child views in a RowViewHolder set as the view's tag, so recycled rows skip findViewById. The
 * two methods differ only in which colour ids get a COLOR_SREBRNY_MAT frame instead of one in the
 * colour itself.
 */
package pl.com.ralnonix.android.configapp.productconfig;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.SpinnerAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import pl.com.ralnonix.android.R;
import pl.com.ralnonix.android.configapp.productconfig.model.ProductColors;

public class ProductColorSpinnerAdapter extends ArrayAdapter<ProductColors.Color> implements SpinnerAdapter {

    /**
     * Both views index into this list by position, so it has to stay in step with the count the
     * adapter reports.
     */
    private ArrayList<ProductColors.Color> mColors;
    private Context mContext;

    public ProductColorSpinnerAdapter(Context context, ArrayList<ProductColors.Color> colors) {
        super(context, R.layout.config_color_spinner_row, R.id.color_name_txt, colors);
        mContext = context;
        mColors = colors;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        RowViewHolder viewHolder;
        // A null convertView means there is no row to recycle, so one is inflated with
        // attachToRoot false because the spinner adds it itself. A reused view is assumed to carry
        // a RowViewHolder from an earlier call.
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.config_color_spinner_row, parent, false);

            viewHolder = new RowViewHolder();
            viewHolder.colorPreview = convertView.findViewById(R.id.color_prev_img);
            viewHolder.secondaryColorPreview = convertView.findViewById(R.id.color_prev_sec_img);
            viewHolder.title = convertView.findViewById(R.id.color_name_txt);
            viewHolder.frame = convertView.findViewById(R.id.color_frame);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RowViewHolder) convertView.getTag();
        }

        ProductColors.Color colorItem = mColors.get(position);
        // The pc_color_name format is filled in order with the colour's name and then its
        // stringified id.
        viewHolder.title.setText(String.format(mContext.getString(R.string.pc_color_name), colorItem.getName(), colorItem.getStringifiedId()));
        viewHolder.colorPreview.setBackgroundColor(colorItem.getColor());

        // In the closed spinner, COLOR_BIALY, COLOR_BIALY_ANTIBACTERIAL, COLOR_BIALA_PERLA,
        // COLOR_SREBRNA_MGLA and COLOR_BURZOWA_CHMURA get a COLOR_SREBRNY_MAT frame. Every other
        // id is framed in its own colour, so the frame blends into the swatch.
        switch(colorItem.getId()){
            case ProductColors.COLOR_BIALY:
            case ProductColors.COLOR_BIALY_ANTIBACTERIAL:
                viewHolder.frame.setBackgroundColor(ProductColors.getColor(ProductColors.COLOR_SREBRNY_MAT).getColor());
                break;
            case ProductColors.COLOR_BIALA_PERLA:
            case ProductColors.COLOR_SREBRNA_MGLA:
            case ProductColors.COLOR_BURZOWA_CHMURA:
                viewHolder.frame.setBackgroundColor(ProductColors.getColor(ProductColors.COLOR_SREBRNY_MAT).getColor());
                break;
            default:
                viewHolder.frame.setBackgroundColor(colorItem.getColor());
                break;
        }
        // A colour without a secondary colour repeats the main one, so the second swatch never
        // keeps a value left over from a recycled row.
        viewHolder.secondaryColorPreview.setBackgroundColor(colorItem.hasSecondaryColor() ? colorItem.getSecondaryColor() : colorItem.getColor());
        return convertView;
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        RowViewHolder viewHolder;
        if (convertView == null) {
            LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            convertView = inflater.inflate(R.layout.config_color_spinner_row, parent, false);

            viewHolder = new RowViewHolder();
            viewHolder.colorPreview = convertView.findViewById(R.id.color_prev_img);
            viewHolder.secondaryColorPreview = convertView.findViewById(R.id.color_prev_sec_img);
            viewHolder.title = convertView.findViewById(R.id.color_name_txt);
            viewHolder.frame = convertView.findViewById(R.id.color_frame);

            convertView.setTag(viewHolder);
        } else {
            viewHolder = (RowViewHolder) convertView.getTag();
        }

        ProductColors.Color colorItem = mColors.get(position);
        viewHolder.title.setText(String.format(mContext.getString(R.string.pc_color_name), colorItem.getName(), colorItem.getStringifiedId()));
        viewHolder.colorPreview.setBackgroundColor(colorItem.getColor());
        viewHolder.secondaryColorPreview.setBackgroundColor(colorItem.hasSecondaryColor() ? colorItem.getSecondaryColor() : colorItem.getColor());
        // In the drop-down, only COLOR_SREBRNA_MGLA and COLOR_BURZOWA_CHMURA get the
        // COLOR_SREBRNY_MAT frame. The COLOR_BIALY variants and COLOR_BIALA_PERLA fall to the
        // default and are framed in their own colour.
        switch (colorItem.getId()){
            case ProductColors.COLOR_SREBRNA_MGLA:
            case ProductColors.COLOR_BURZOWA_CHMURA:
                viewHolder.frame.setBackgroundColor(ProductColors.getColor(ProductColors.COLOR_SREBRNY_MAT).getColor());
                break;
            default:
                viewHolder.frame.setBackgroundColor(colorItem.getColor());
        }

        return convertView;
    }

    /**
     * Holds the four child views looked up once per inflated row. Both views use it because they
     * share one layout.
     */
    private static class RowViewHolder {
        public View colorPreview;
        public View secondaryColorPreview;
        public FrameLayout frame;
        public TextView title;
    }

}

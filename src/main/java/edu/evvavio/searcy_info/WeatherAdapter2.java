/*
 * Shows an array of Weather2 items as list rows. A row is inflated from the given layout only when
 * no recycled view is passed in, and its icon and three text views are looked up once and cached
 * in a WeatherHolder kept as the view's tag. Each getView call then fills the holder's views from
 * the item at that position.
 */
package edu.evvavio.searcy_info;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

public class WeatherAdapter2 extends ArrayAdapter<Weather2>{
    Context context;
    int layoutResourceId;
    Weather2 data[] = null;

    public WeatherAdapter2(Context context, int layoutResourceId, Weather2[] data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.data = data;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        WeatherHolder holder = null;

        if(row == null){
            // The cast requires the stored context to be an Activity.
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);

            holder = new WeatherHolder();

            try{
            holder.imgIcon = (ImageView)row.findViewById(R.id.Icon);
            holder.txtTitle = (TextView)row.findViewById(R.id.day);
            holder.temp = (TextView)row.findViewById(R.id.temp);
            holder.code = (TextView)row.findViewById(R.id.code);}
            catch (Exception e){
                e.printStackTrace();
            }

            // Keeping the holder on the row lets recycled rows skip the findViewById lookups.
            row.setTag(holder);
        } else{
            holder = (WeatherHolder)row.getTag();
        }

        Weather2 weather = data[position];
        try
        {
        holder.txtTitle.setText(weather.title);
        // The icon field is passed as a drawable resource id.
        holder.imgIcon.setImageResource(weather.icon);
            holder.temp.setText(weather.temp);
            holder.code.setText(weather.code);
        }catch (NullPointerException e){
            e.printStackTrace();
        }
        return row;
    }
    static class WeatherHolder{
        ImageView imgIcon;
        TextView txtTitle, temp, code;

    }
}

/*
 * Binds a list of bid exchanges to rows showing sponsor, route, truck and cargo details, a status
 * icon and a live countdown of the time left. Each row's ViewHolder owns at most one running
 * CountDownTimer, and every started timer is also kept in mTimers so refresh can cancel them all.
 * getView cancels a recycled row's old timer before starting one for its new item. Countdowns
 * above ten minutes tick once a minute in gray, then hand over to a per-second timer in the
 * pressed text color below ten minutes; getTickStr formats both.
 */
package com.bratavik.hyr.driver.bid.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.os.CountDownTimer;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.bid.entity.Exchange;
import com.bratavik.hyr.driver.common.utils.CompanyTypeHelper;

import java.util.ArrayList;
import java.util.List;

public class BidListAdapter extends BaseAdapter {

    private Context mContext;
    private Resources mResource;
    private List<Exchange> mList;
    private LayoutInflater mInflater;

    /**
     * Every timer started by getView, so refresh can stop them all in one pass.
     */
    private List<CountDownTimer> mTimers = new ArrayList<CountDownTimer>();

    public BidListAdapter(Context ctx, List<Exchange> data) {
        mContext = ctx;
        mResource = ctx.getResources();
        mList = data;
        mInflater = LayoutInflater.from(ctx);
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Positions double as ids, so an id does not follow its item across refresh.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Exchange exchange = mList.get(position);

        if (convertView == null) {
            holder = new ViewHolder();
            // The row is inflated with no parent; its views are looked up once and cached in the
            // holder stored as the tag.
            convertView = mInflater.inflate(R.layout.item_bid, null);

            holder.tvSponsorType = (TextView)convertView.findViewById(R.id.tv_bid_sponsor_type);
            holder.tvSponsor = (TextView)convertView.findViewById(R.id.tv_bid_sponsor);
            holder.tvFromCity = (TextView)convertView.findViewById(R.id.tv_bid_from_city);
            holder.tvToCity = (TextView)convertView.findViewById(R.id.tv_bid_to_city);
            holder.tvTrunk = (TextView)convertView.findViewById(R.id.tv_bid_trunk_required);
            holder.tvCargo = (TextView)convertView.findViewById(R.id.tv_bid_cargo);
            holder.tvCountdown = (TextView)convertView.findViewById(R.id.tv_bid_countdown);
            holder.ivStatus = (ImageView)convertView.findViewById(R.id.iv_status);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Any remaining time shows jingxing whatever the status. Once time is up the icon defaults
        // to jieshu, and status 5 swaps in zhongbiao for isWinBid "1" or weizhong for "0"; any
        // other value keeps jieshu.
        if (exchange.getRemaining_seconds() > 0) {
            holder.ivStatus.setBackgroundResource(R.drawable.jingxing);
        } else {
            holder.ivStatus.setBackgroundResource(R.drawable.jieshu);
            if (exchange.getStatus() == 5) {
                if ("1".equals(exchange.getIsWinBid())) {
                    holder.ivStatus.setBackgroundResource(R.drawable.zhongbiao);
                } else if ("0".equals(exchange.getIsWinBid())){
                    holder.ivStatus.setBackgroundResource(R.drawable.weizhong);
                }
            } else if (exchange.getStatus() == 0) {
                holder.ivStatus.setBackgroundResource(R.drawable.jieshu);
            }else if(exchange.getStatus() == 6){
				holder.ivStatus.setBackgroundResource(R.drawable.jieshu);
			}
        }

        holder.tvSponsorType.setBackgroundResource(CompanyTypeHelper.getCompanyTypeColor(exchange.getCompany_type()));
        holder.tvSponsorType.setText(exchange.getCompany_type_name());
        holder.tvSponsor.setText(exchange.getOrgname());
        holder.tvFromCity.setText(exchange.getFromcity_name());
        holder.tvToCity.setText(exchange.getTocity_name());
        // An ismulti of 1 replaces the length and meter unit with a fixed label; the body type
        // name always follows the comma separator.
        holder.tvTrunk.setText(
                (exchange.getIsmulti() == 1 ? "多车" : exchange.getLength() + mResource.getString(R.string.unit_meter))
                        + mResource.getString(R.string.bid_separator_comma)
                        + exchange.getCarriagetype_name());
        holder.tvCargo.setText(
                exchange.getWeight() + mResource.getString(R.string.unit_ton) + mResource.getString(R.string.bid_separator_comma)
                        + exchange.getVolume() + mResource.getString(R.string.unit_cube_symbol));

        // 刷新倒计时，先停掉这一行原有的计时器
        if (holder.timer != null) {
            // Without this, a recycled row would keep writing the previous item's time into the
            // same TextView alongside the new timer.
            holder.timer.cancel();
            mTimers.remove(holder.timer);
        }
        // For 900 remaining seconds this is 900000 ms, above the 600000 ms threshold, so the
        // per-minute path is taken. Status 5 rows get no timer even with time left and show
        // bid_closed.
        final long leftMillis = exchange.getRemaining_seconds() * 1000;
        if (leftMillis > 0 && exchange.getStatus() != 5) {
            // A final copy so the anonymous timers can reach the holder.
            final ViewHolder holderClone = holder;
            CountDownTimer timer;

            if (leftMillis > 10 * 60 * 1000) {
                // 每分钟倒数
                holderClone.tvCountdown.setTextColor(mContext.getResources().getColor(R.color.gray));
                holder.tvCountdown.setText(getTickStr(leftMillis, 1));

                // Ticks every 60 s, and the check in onTick switches to per-second counting.
                timer = new CountDownTimer(leftMillis, 60 * 1000) {

                    @Override
                    public void onTick(long millisUntilFinished) {
                        holderClone.tvCountdown.setText(getTickStr(millisUntilFinished, 1));

                        // 少于10分钟以秒计时
                        if (millisUntilFinished < 10 * 60 * 1000) {
                            // The minute timer cancels itself, and a per-second timer continues
                            // from the same remaining time. The new timer replaces it in mTimers
                            // and in the holder, so refresh or recycling cancels the one actually
                            // running.
                            cancel();
                            holderClone.tvCountdown.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
                            holderClone.tvCountdown.setText(getTickStr(millisUntilFinished, 2));

                            CountDownTimer timer2 = new CountDownTimer(millisUntilFinished, 1000) {

                                @Override
                                public void onTick(long millisUntilFinished) {
                                    holderClone.tvCountdown.setText(getTickStr(millisUntilFinished, 2));
                                }

                                @Override
                                public void onFinish() {
                                    holderClone.tvCountdown.setText(mResource.getString(R.string.bid_closed));
                                    holderClone.tvCountdown.setTextColor(mContext.getResources().getColor(R.color.gray));
                                }
                            };
                            timer2.start();
                            mTimers.remove(this);
                            mTimers.add(timer2);
                            holderClone.timer = timer2;
                        }
                    }

                    @Override
                    public void onFinish() {
                        // Reached only if the minute timer ends without switching; the text color
                        // is left unchanged here.
                        holderClone.tvCountdown.setText(mResource.getString(R.string.bid_closed));
                    }
                };
            } else {
                holderClone.tvCountdown.setTextColor(mContext.getResources().getColor(R.color.text_color_pressed));
                holderClone.tvCountdown.setText(getTickStr(leftMillis, 2));

                timer = new CountDownTimer(leftMillis, 1000) {
                    @Override
                    public void onTick(long millisUntilFinished) {
                        holderClone.tvCountdown.setText(getTickStr(millisUntilFinished, 2));
                    }

                    @Override
                    public void onFinish() {
                        holderClone.tvCountdown.setTextColor(mContext.getResources().getColor(R.color.gray));
                        holderClone.tvCountdown.setText(mResource.getString(R.string.bid_closed));
                    }
                };
            }

            timer.start();
            mTimers.add(timer);
            // Stored on the holder so the next getView for this recycled row can cancel it.
            holder.timer = timer;
        } else {
            holder.tvCountdown.setTextColor(mContext.getResources().getColor(R.color.gray));
            holder.tvCountdown.setText(mResource.getString(R.string.bid_closed));
        }

        return convertView;
    }

    /**
     * A scale of 1 gives whole minutes only; any other value gives minutes plus seconds, both
     * rounded down. For 125000 ms, scale 1 yields 2 with the minute unit and suffix, and scale 2
     * yields 2 minutes 5 seconds.
     */
    private String getTickStr(long millisUntilFinished, int scale) {
        String leftStr;

        if (scale == 1) {
            leftStr = millisUntilFinished / (60 * 1000) + mResource.getString(R.string.unit_minite)
                    + mResource.getString(R.string.timer_countdown_suffix);
        } else {
            leftStr = millisUntilFinished / (60 * 1000) + mResource.getString(R.string.unit_minite)
                    + millisUntilFinished / 1000 % 60 + mResource.getString(R.string.unit_second)
                    + mResource.getString(R.string.timer_countdown_suffix);
        }

        return leftStr;
    }

    /**
     * Every tracked timer is cancelled and forgotten before notifying, so the rebuilt rows start
     * fresh timers from the new data and no old timer keeps writing into reused views.
     */
    public void refresh(List<Exchange> data) {
        mList = data;

        // 刷新时去掉原有计时器
        for (CountDownTimer cd : mTimers) {
            cd.cancel();
        }
        mTimers.clear();
        notifyDataSetChanged();
    }

    /**
     * Cached row views plus the countdown timer that currently drives this row, or the last one it
     * ran.
     */
    class ViewHolder {
        TextView tvSponsorType;
        TextView tvSponsor;
        TextView tvFromCity;
        TextView tvToCity;
        TextView tvTrunk;
        TextView tvCargo;
        TextView tvCountdown;
        ImageView ivStatus;
        CountDownTimer timer;
    }
}

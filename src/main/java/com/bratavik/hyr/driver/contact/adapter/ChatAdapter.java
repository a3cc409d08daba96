/*
 * Feeds a list view of chat messages and picks one of two row layouts for each message. The choice
 * compares the message's orgcode with the orgcode given to the constructor: a match uses the left
 * layout, anything else uses the right. getView inflates a row or recycles one and reads its
 * holder back from the view tag. It then builds a header from the sender name, the name and a
 * shortened creation time, and sets the badge text and background from the company type.
 */
package com.bratavik.hyr.driver.contact.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.bratavik.hyr.driver.R;
import com.bratavik.hyr.driver.common.utils.CompanyTypeHelper;
import com.bratavik.hyr.driver.contact.entity.ChatMessage;

import java.util.List;

public class ChatAdapter extends BaseAdapter {

    /**
     * View type values returned by getItemViewType; they must stay within 0 to getViewTypeCount()
     * - 1, which here means 0 and 1.
     */
    final int TYPE_LEFT = 0; // 左边
    final int TYPE_RIGHT = 1; // 右边

    private Context mContext;
    private List<ChatMessage> list;
    private LayoutInflater inflater;
    /**
     * Orgcode compared against each message's orgcode to choose the side a row is drawn on.
     */
    private String orgcode;
    /**
     * Scratch values that every getView call rewrites before use, so nothing is carried from one
     * row to the next.
     */
    private String strContactName;
    private String strmessageContent;
    private String strMessageTime;

    public ChatAdapter(Context context, List<ChatMessage> list, String orgcode) {
        mContext = context;
        this.list = list;
        this.orgcode = orgcode;
        inflater = LayoutInflater.from(mContext);
    }

    @Override
    public int getCount() {
        return list.size();
    }

    /**
     * 根据数据源的position返回需要显示的的layout的type type的值必须从0开始
     */
    @Override
    public int getItemViewType(int position) {
        // Calls equals on the constructor's orgcode, so that value must be non-null; a message
        // whose orgcode is null simply gets TYPE_RIGHT.
        return orgcode.equals(list.get(position).getOrgcode()) ? TYPE_LEFT : TYPE_RIGHT;
    }

    /**
     * 返回所有的layout的数量
     */
    @Override
    public int getViewTypeCount() {
        // With two types the list recycles a row only into a row of the same side, so the tag cast
        // in getView matches the holder built for that type.
        return 2;
    }

    @Override
    public Object getItem(int index) {
        return list.get(index);
    }

    @Override
    public long getItemId(int id) {
        // The position serves as the item id.
        return id;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        ViewHolderLeft viewHolderLeft = null;
        ViewHolderRight viewHolderRight = null;

        ChatMessage chatMessage = list.get(position);

        int type = getItemViewType(position);

        if (convertView == null) {
            switch (type) {
                case TYPE_LEFT:
                    viewHolderLeft = new ViewHolderLeft();
                    // Inflated with a null parent, so the inflater does not apply the layout
                    // params declared on the item layout's root.
                    convertView = inflater.inflate(R.layout.item_chat_left, null);
                    viewHolderLeft.contactNameLeft = (TextView) convertView
                            .findViewById(R.id.tv_contact_name);
                    viewHolderLeft.chatButtonLeft = (TextView) convertView
                            .findViewById(R.id.tv_chat_button);
                    viewHolderLeft.messageContentLeft = (TextView) convertView
                            .findViewById(R.id.tv_message_content);
                    convertView.setTag(viewHolderLeft);
                    break;

                case TYPE_RIGHT:
                    viewHolderRight = new ViewHolderRight();
                    convertView = inflater.inflate(R.layout.item_chat_right, null);
                    viewHolderRight.contactNameRight = (TextView) convertView
                            .findViewById(R.id.tv_contact_name);
                    viewHolderRight.chatButtonRight = (TextView) convertView
                            .findViewById(R.id.tv_chat_button);
                    viewHolderRight.messageContentRight = (TextView) convertView
                            .findViewById(R.id.tv_message_content);
                    convertView.setTag(viewHolderRight);
                    break;
            }

        } else {
            switch (type) {
                case TYPE_LEFT:
                    viewHolderLeft = (ViewHolderLeft) convertView.getTag();
                    break;

                case TYPE_RIGHT:
                    viewHolderRight = (ViewHolderRight) convertView.getTag();
                    break;
            }
        }

        // A sender name that is empty or the literal text "null" counts as absent and only the
        // name is shown; otherwise the header reads sender@name, so sender "A" and name "B" give
        // "A@B".
        if(!TextUtils.isEmpty(chatMessage.getCreateuser_name()) && !"null".equals(chatMessage.getCreateuser_name())) {
        	strContactName = chatMessage.getCreateuser_name() + "@" + chatMessage.getName();
        }else {
        	strContactName = chatMessage.getName();
        }
        
        strmessageContent = chatMessage.getContents();
        strMessageTime = chatMessage.getCreatetime();
        // Reformats a time shaped like yyyy-MM-dd HH:mm:ss: the dashes become slashes, then
        // substring from index 5 drops "yyyy/" and stops before the last colon, giving MM/dd
        // HH:mm. The text needs a colon after index 5 or substring throws; an empty time skips
        // this step.
        if (!TextUtils.isEmpty(strMessageTime)) {
            strMessageTime = strMessageTime.replace("-", "/");
            strMessageTime = strMessageTime
                    .substring(5, strMessageTime.lastIndexOf(":"));
        }
        switch (type) {
            case TYPE_LEFT: // left

                if (strmessageContent != null) {
                    viewHolderLeft.messageContentLeft.setText(strmessageContent);
                }
                if (strContactName != null) {
                	// Left rows put the time after the name; right rows put it before.
                	viewHolderLeft.contactNameLeft.setText(strContactName + " " + strMessageTime);
                }

                // Takes the first two characters of the company type name, so that name must be at
                // least two characters long.
                viewHolderLeft.chatButtonLeft.setText(chatMessage
                        .getCompany_type_name().substring(0, 2));
                viewHolderLeft.chatButtonLeft
                        .setBackgroundResource(CompanyTypeHelper
                                .getCompanyTypeColor(chatMessage
                                        .getCompany_type()));
                break;

            case TYPE_RIGHT: // right

                if (strmessageContent != null) {
                    viewHolderRight.messageContentRight.setText(strmessageContent);
                }
                if (strContactName != null) {
                	viewHolderRight.contactNameRight.setText(strMessageTime + " " + strContactName);
                }
                // Math.min lets a one-character name be used whole instead of throwing.
                viewHolderRight.chatButtonRight.setText(chatMessage.getName().substring(0, Math.min(2, chatMessage.getName().length())));
                viewHolderRight.chatButtonRight
                        .setBackgroundResource(CompanyTypeHelper
                                .getCompanyTypeColor(chatMessage
                                        .getCompany_type()));
                break;
        }
        return convertView;
    }

    /**
     * Holders are cached in the row's tag so a recycled row skips findViewById; both layouts use
     * the same view ids.
     */
    public class ViewHolderLeft {
        public TextView contactNameLeft;
        public TextView chatButtonLeft;
        public TextView messageContentLeft;
    }

    public class ViewHolderRight {
        public TextView contactNameRight;
        public TextView chatButtonRight;
        public TextView messageContentRight;
    }
}

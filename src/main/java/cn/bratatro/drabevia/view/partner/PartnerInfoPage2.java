/*
 * Renders a read-only profile from a map the caller already holds. The constructor inflates a
 * container. showPartnerInfo then reads the area and intro once and adds rows by type through
 * addInfoRow, which skips empty values and counts what it adds. When nothing was added, the
 * layout's no-record text is shown. The four-argument constructor sets a minimum height after the
 * rows are in place.
 */
package cn.bratatro.drabevia.view.partner;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.bratatro.common.util.TypeUtil;
import cn.bratatro.drabevia.constant.APIKey;

import com.drabevia.android.app.R;

import java.util.Map;

/**
 * The info tab of the partner detail screens: the profile from the partner's map, one labelled
 * row per field that has a value. No request is sent.
 */
public class PartnerInfoPage2 extends PartnerBasePage {

    private static final int TYPE_PARTNER = 0;
    private static final int TYPE_PARTNER_ORG = 1;

    private LinearLayout partner_info_page_content_ll;

    /**
     * @param type 0 for a partner (expert), 1 for an organisation
     */
    public PartnerInfoPage2(Context context, int type, Map<String, Object> partnerMap) {
        super(context);
        initUI();
        showPartnerInfo(type, partnerMap);
    }

    /**
     * The height is applied after initUI has added the content view, so that child gets the
     * minimum as well.
     */
    public PartnerInfoPage2(Context context, int type, Map<String, Object> partnerMap, int minContentLayoutHeight) {
        this(context, type, partnerMap);
        setMinContentLayoutHeight(minContentLayoutHeight);
    }

    private void initUI() {
        View contentView = LayoutInflater.from(getContext()).inflate(R.layout.view_partner_info_page, null);
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.MATCH_PARENT);
        this.addView(contentView, lp);

        partner_info_page_content_ll = (LinearLayout) contentView.findViewById(R.id.partner_info_page_content_ll);
    }

    private void showPartnerInfo(int type, Map<String, Object> partnerMap) {
        // partnerMap must not be null; missing fields read with the default "".
        String province = TypeUtil.getString(partnerMap.get(APIKey.PARTNER_PROVINCE), "");
        String city = TypeUtil.getString(partnerMap.get(APIKey.PARTNER_CITY), "");
        // A city that is its own province (e.g. 北京) is shown once.
        String area = province.equals(city) ? province : (province + " " + city).trim();
        String intro = TypeUtil.getString(partnerMap.get(APIKey.PARTNER_INTRO), "");

        int rowCount = 0;
        // Any type other than 0 or 1 adds no rows, so only the no-record text shows.
        switch (type) {
            case TYPE_PARTNER :
                rowCount += addInfoRow(R.string.partner_info_page_professional_title,
                        TypeUtil.getString(partnerMap.get(APIKey.PARTNER_PROFESSIONAL_TITLE), ""));
                rowCount += addInfoRow(R.string.partner_info_page_position,
                        TypeUtil.getString(partnerMap.get(APIKey.PARTNER_POSITION), ""));
                rowCount += addInfoRow(R.string.partner_info_page_org,
                        TypeUtil.getString(partnerMap.get(APIKey.PARTNER_ORG), ""));
                rowCount += addInfoRow(R.string.partner_info_page_dept,
                        TypeUtil.getString(partnerMap.get(APIKey.PARTNER_DEPT), ""));
                rowCount += addInfoRow(R.string.partner_info_page_area, area);
                rowCount += addInfoRow(R.string.partner_info_page_partner_intro, intro);
                break;
            case TYPE_PARTNER_ORG :
                rowCount += addInfoRow(R.string.partner_info_page_area, area);
                rowCount += addInfoRow(R.string.partner_info_page_org_intro, intro);
                break;
        }

        // Rows are appended after whatever the layout already holds, including the no-record text,
        // which only this line makes visible.
        if (rowCount == 0) {
            partner_info_page_content_ll.findViewById(R.id.partner_info_page_no_record_tv).setVisibility(View.VISIBLE);
        }
    }

    /**
     * Adds a labelled row when the value is not empty; returns the number of rows added.
     */
    private int addInfoRow(int labelResId, String value) {
        if (TextUtils.isEmpty(value)) {
            return 0;
        }
        // Inflating with the parent but attachToRoot false applies the row layout's own layout
        // params; addView then attaches the row.
        View rowView = LayoutInflater.from(getContext()).inflate(R.layout.item_partner_info_page,
                partner_info_page_content_ll, false);
        ((TextView) rowView.findViewById(R.id.partner_info_page_label_tv)).setText(labelResId);
        ((TextView) rowView.findViewById(R.id.partner_info_page_value_tv)).setText(value);
        partner_info_page_content_ll.addView(rowView);
        return 1;
    }
}

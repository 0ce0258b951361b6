/*
 * Reuses PartnerPage's paging and response handling and replaces only the request. The injected
 * PartnerNetworkRequest builds a /partner/fetch call for each offset and page size it is given,
 * filtered by org name, types 1 to 3 and available status. The constructor sets this builder and
 * then starts the first load.
 */
package cn.bratatro.drabevia.view.partner;

import android.content.Context;

import cn.bratatro.common.conn.CommonRequest;

import java.util.ArrayList;
import java.util.List;
import cn.bratatro.drabevia.constant.APIKey;

/**
 * The experts tab of an organisation's detail screen: the available experts (types 1 to 3) whose
 * org is the organisation's name, paged as in PartnerPage. A row opens the expert's detail screen.
 */
public class PartnerExpertPage extends PartnerPage {

    /**
     * Not one of PartnerPage's cached list types, so these rows never go into DataCacheEntity.
     */
    private static final int TYPE_ORG_EXPERT_LIST = 4;

    /**
     * orgName is final so the anonymous request builder can capture it for every later page.
     */
    public PartnerExpertPage(Context context, final String orgName) {
        super(context, TYPE_ORG_EXPERT_LIST);
        // Set before getDataList runs below, so the first load already uses this request.
        setPartnerNetworkRequest(new PartnerNetworkRequest() {

            @Override
            public CommonRequest sendRequest(int offset, int pageSize) {
                // A new list for each request holds types 1, 2 and 3, sent together as one type
                // parameter.
                List<Integer> typeList = new ArrayList<Integer>();
                typeList.add(1);
                typeList.add(2);
                typeList.add(3);

                CommonRequest fetchOrgExpertRequest = new CommonRequest();
                fetchOrgExpertRequest.setRequestApiName("/partner/fetch");
                // PartnerPage handles the response under this id.
                fetchOrgExpertRequest.setRequestID("REQUEST_ID_PARTNER_FETCH");
                fetchOrgExpertRequest.addRequestParam("offset", offset);
                fetchOrgExpertRequest.addRequestParam("page_size", pageSize);
                fetchOrgExpertRequest.addRequestParam("org", orgName);
                fetchOrgExpertRequest.addRequestParam("type", typeList);
                fetchOrgExpertRequest.addRequestParam("status", APIKey.PARTNER_AVAILABLE);
                return fetchOrgExpertRequest;
            }
        });
        // The detail screens never call getDataList, so the page loads itself.
        getDataList();
    }
}

/*
 * Keyword search request; the string fields are sent empty when null, while page, count and the
 * sort ints are sent even when 0.
 */
package jp.co.selrolix.moraroid.bean.meta;

public class KeyWordSearchParamBean extends BaseRequestParams {
	private static final long serialVersionUID = 3320884578113910717L;
	
	public String keyWord;
	public String kind;
    public int page;
    public int count;
    public int sortColumn;
    public int sortOrder;
    public String artistNo;
    public String materialNo;
    
	public String keyWordOrg;
    
}

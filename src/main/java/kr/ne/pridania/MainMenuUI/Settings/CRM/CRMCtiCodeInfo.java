/*
 * Plain data holder for one CTI code record, with seven String fields that are public and also
 * reachable through matching getter and setter pairs. The no-argument constructor sets nothing, so
 * every field starts null until assigned. Even idx and orders are kept as text, and no accessor
 * converts or validates its value.
 */
package kr.ne.pridania.MainMenuUI.Settings.CRM;

public class CRMCtiCodeInfo {

	public String idx ;
	public String codes ;
	public String user_code ;
	public String user_code_name ;
	public String orders ;
	public String company ;
	public String userid;

	public CRMCtiCodeInfo() {
	}

	public String getIdx() {
		return idx;
	}

	public void setIdx(String idx) {
		this.idx = idx;
	}

	public String getCodes() {
		return codes;
	}

	public void setCodes(String codes) {
		this.codes = codes;
	}

	public String getUser_code() {
		return user_code;
	}

	public void setUser_code(String user_code) {
		this.user_code = user_code;
	}

	public String getUser_code_name() {
		return user_code_name;
	}

	public void setUser_code_name(String user_code_name) {
		this.user_code_name = user_code_name;
	}

	public String getOrders() {
		return orders;
	}

	public void setOrders(String orders) {
		this.orders = orders;
	}

	public String getCompany() {
		return company;
	}

	public void setCompany(String company) {
		this.company = company;
	}

	public String getUserid() {
		return userid;
	}

	public void setUserid(String userid) {
		this.userid = userid;
	}
}

/*
 * Holds one callback request as a plain data object that the list adapter reads and edits in
 * place. All strings start empty and status starts at 0. The adapter treats status 0 as
 * unassigned, and it edits status and status_reason from the spinner and the memo dialog before
 * handing the object to its listener.
 */
package kr.ne.pridania.MainMenuUI.CallBack;

public class CallBackInfo {
    /**
     * The adapter uses this as the key for a card's expanded state, so two entries with the same
     * index_id expand and collapse together.
     */
    String index_id = "";
    String hunt_number = "";
    String hunt_name = "";
    String callback_number = "";
    String callback_customer_name = "";
    String agent_id = "";
    String agent_name = "";
    /**
     * Status code, default 0. In the adapter, 0 means unassigned and 1 to 4 each select a card
     * color. Any other value keeps the unassigned color and is looked up in the spinner's value
     * array, falling back to index 0 if it is not found.
     */
    int status;
    String status_reason = "";
    String create_date = "";
    String callback_time = "";
    String callback_end_time = "";
    String callback_duration = "";
    /**
     * Public and without accessors, so the adapter reads it directly. An empty value hides the
     * company label on the card.
     */
    public String company_name = "";


    public String getIndex_id() {
        return index_id;
    }

    public void setIndex_id(String index_id) {
        this.index_id = index_id;
    }

    public String getHunt_number() {
        return hunt_number;
    }

    public void setHunt_number(String hunt_number) {
        this.hunt_number = hunt_number;
    }

    public String getHunt_name() {
        return hunt_name;
    }

    public void setHunt_name(String hunt_name) {
        this.hunt_name = hunt_name;
    }

    public String getCallback_number() {
        return callback_number;
    }

    public void setCallback_number(String callback_number) {
        this.callback_number = callback_number;
    }

    public String getCallback_customer_name() {
        return callback_customer_name;
    }

    public void setCallback_customer_name(String callback_customer_name) {
        this.callback_customer_name = callback_customer_name;
    }

    public String getAgent_id() {
        return agent_id;
    }

    public void setAgent_id(String agent_id) {
        this.agent_id = agent_id;
    }

    public String getAgent_name() {
        return agent_name;
    }

    public void setAgent_name(String agent_name) {
        this.agent_name = agent_name;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getStatus_reason() {
        return status_reason;
    }

    public void setStatus_reason(String status_reason) {
        this.status_reason = status_reason;
    }

    public String getCreate_date() {
        return create_date;
    }

    public void setCreate_date(String create_date) {
        this.create_date = create_date;
    }

    public String getCallback_time() {
        return callback_time;
    }

    public void setCallback_time(String callback_time) {
        this.callback_time = callback_time;
    }

    public String getCallback_end_time() {
        return callback_end_time;
    }

    public void setCallback_end_time(String callback_end_time) {
        this.callback_end_time = callback_end_time;
    }

    public String getCallback_duration() {
        return callback_duration;
    }

    public void setCallback_duration(String callback_duration) {
        this.callback_duration = callback_duration;
    }


}

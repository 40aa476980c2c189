package kr.ne.pridania.ParseChat.ConsultTalk;

/**
 * One hit of the consult talk message search (2411 searchChatWord, "search_list").
 */
public class ConsultTalkSearchResult {
    /**
     * Plain public fields with no logic. Each holds one value of a search hit.
     */
    public boolean from_customer;
    public String from_user;
    public String message;
    public String message_type;
    public String _created_at;
    public String _id;
    public String service_type;
}

/*
 * Chat message stored in table hyr_chat_message under a text key that the object builds itself
 * instead of a database counter. The key is computed only inside setConversation, from orgcode,
 * createtime and contents as they stand at that moment, so those three must be set first. Setting
 * them later doesn't change id, and an object filled without a call to setConversation keeps a
 * null id.
 */
package com.bratavik.hyr.driver.contact.entity;

import com.bratavik.framework.swordfish.db.annotation.Id;
import com.bratavik.framework.swordfish.db.annotation.NoAutoIncrement;
import com.bratavik.framework.swordfish.db.annotation.Table;

// 聊天消息（用户库；消息列表与推送的 JSON）
@Table(name = "hyr_chat_message")
public class ChatMessage {

    // 本地主键 = 会话 + 发送方 + 时间 + 内容，在 setConversation 时生成：同一条消息（列表或推送来的）只存一行
    @Id
    @NoAutoIncrement
    private String id;
    private String orgcode; // 发送方机构号
    private String contents;
    private String createtime;
    private String company_type;
    private String company_type_name;
    private String name;
    private String createuser_name;
    private String conversation; // 对方机构号 + 自己机构号

    public String getOrgcode() {
        return orgcode;
    }

    public void setOrgcode(String orgcode) {
        this.orgcode = orgcode;
    }

    public String getContents() {
        return contents;
    }

    public void setContents(String contents) {
        this.contents = contents;
    }

    public String getCreatetime() {
        return createtime;
    }

    public void setCreatetime(String createtime) {
        this.createtime = createtime;
    }

    public String getCompany_type() {
        return company_type;
    }

    public void setCompany_type(String company_type) {
        this.company_type = company_type;
    }

    public String getCompany_type_name() {
        return company_type_name;
    }

    public void setCompany_type_name(String company_type_name) {
        this.company_type_name = company_type_name;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getCreateuser_name() {
        return createuser_name;
    }

    public void setCreateuser_name(String createuser_name) {
        this.createuser_name = createuser_name;
    }

    public String getConversation() {
        return conversation;
    }

    public void setConversation(String conversation) {
        this.conversation = conversation;
        // For conversation X, orgcode Y, createtime T and contents hi the key is "X|Y|T|hi"; a
        // field that is still null appears as the text "null".
        this.id = conversation + "|" + orgcode + "|" + createtime + "|" + contents;
    }
}

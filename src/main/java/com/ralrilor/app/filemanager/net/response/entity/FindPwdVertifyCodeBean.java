/*
 * Declares no fields, so a verify-code response yields no parsed data.
 */
package com.ralrilor.app.filemanager.net.response.entity;

public class FindPwdVertifyCodeBean {
}

/*
 * Carries one public severity string, documented under the name NotificationSeverity, with an
 * example listing Info, Success, Warning and Failed.
 */
package net.sysaza.server.models.requests;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "NotificationMarkAllAsReadRequest")
public class NotificationMarkAllAsReadRequestBody {
	@Schema(name = "NotificationSeverity", example = "{NotificationSeverity: [Info, Success, Warning, Failed]}", description = "Info, Success, Warning and Failed notifications will ALL be marked as read for this user+tenant.", required = true)
	public String notificationseverity;
}

/*
 * Result counts from marking all notifications as read, with one public field per notification
 * category. The counts are strings rather than numbers, so schema examples such as "1" are text.
 * Nothing here parses them or checks that they are non-negative, and since the fields are public
 * they can be assigned directly without any setter.
 */
package net.sysaza.server.models.responses.notifications;

import io.swagger.v3.oas.annotations.media.Schema;

@Schema(name = "NotificationMarkAllAsReadResponse")
public class NotificationMarkAllAsReadResponseBody
{
  @Schema(name = "Success",
          example = "1",
          required = true,
          description = "1 'Success' notification was updated to have a read status of true.")
  public String success;

  @Schema(name = "Failed",
          example = "2",
          required = true,
          description = "2 'Failed' notifications were updated to have a read status of true.")
  public String failed;

  @Schema(name = "Info",
          example = "3",
          required = true,
          description = "3 'Info' notifications were updated to have a read status of true.")
  public String info;

  @Schema(name = "Warning",
          example = "4",
          required = true,
          description = "4 'Warning' notifications were updated to have a read status of true.")
  public String warning;
}

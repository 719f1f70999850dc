/*
 * Contract for showing a text notification and later dismissing it.
 */
package rendato.interaction.interaction;

public interface NotificationInterface {
	public void showNotification(String text);
	public void dismissNotification();
	

}

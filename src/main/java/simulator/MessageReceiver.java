/*
 * Callbacks for passing text messages; requests and answers also carry their sender for replies.
 */
package simulator;

public interface MessageReceiver
{
    public void receiveRequest(MessageReceiver sender, String request);
    public void receiveAnswer(MessageReceiver sender, String answer);
    public void receiveUpdate(String update);
    public void receiveCommand(String command);
}

/*
 * Outcome of one command request, as CommandTask reports it to the UI.
 */
package space.lorvovo.schluessel.command;

public enum CommandResult {

    CONNECTION_ERROR, ERROR_RESPONSE, SUCCESS

}

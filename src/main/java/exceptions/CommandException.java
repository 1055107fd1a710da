package exceptions;

/**
 * A command's reply does not hold what the command reads.
 */
public class CommandException extends Exception {
}

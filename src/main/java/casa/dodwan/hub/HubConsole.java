/*
 * Provides the interactive hub console, whose prompt is "% ". Commands are matched by prefix:
 * "req", "rese" and "quit" are handled here and any other command goes to the Console superclass.
 * Each handler checks its arguments and prints help when extra ones are given.
 */
package casa.dodwan.hub;

import casa.dodwan.util.ArgumentNotFoundException;
import casa.dodwan.util.ArgumentParsing;
import casa.dodwan.util.ArgumentParsingException;
import casa.dodwan.util.Command;
import casa.dodwan.util.Console;

import java.io.BufferedReader;
import java.io.PrintStream;

public class HubConsole extends Console
{
  public Hub hub_;

  public HubConsole(Hub hub)
  {
    hub_ = hub;
    prompt_ = "% ";
  }

  @Override
  public void help(String offset, PrintStream out)
  {
    out.println(offset + "[su]spend / [resu]me");
    out.println(offset + "[on]line / [off]line");
    out
        .println(offset + "[req]uestLog <-h host> <-p pattern> <-l hh:mm:ss>");
    out.println(offset + "[rese]tLogger");
    out.println(offset + "[st]atus");
    out.println(offset + "[quit]\n");
    subHelp(offset, out);
  }

  /**
   * Prefix matching means "re" alone matches neither req nor rese and falls through to the
   * superclass.
   */
  @Override
  public void processCommand(String argv[], BufferedReader in, PrintStream out)
  {
    if (argv[0].startsWith("req"))
    {
      requestLog(argv, out);
    } else if (argv[0].startsWith("rese"))
    {
      resetLogger(argv, out);
    } else if (argv[0].startsWith("quit"))
    {
      quit(argv, out);
    } else
    {
      super.processCommand(argv, in, out);
    }
  }

  /**
   * -h and -p are mandatory and report a missing argument when absent; -l in hh:mm:ss is optional.
   */
  public void requestLog(String[] args, PrintStream out)
  {
    String host;
    String pattern;
    // Default lifetime is 5 minutes, i.e. 300000 ms.
    long lifetime = 5 * 60 * 1000;

    host = null;
    pattern = null;

    try
    {
      host = ArgumentParsing.searchString("-h", args);
      pattern = ArgumentParsing.searchString("-p", args);

      try
      {
        lifetime = ArgumentParsing.search_hh_mm_ss("-l", args);
      } catch (ArgumentNotFoundException e)
      {
      } // everything is ok, using default value

    } catch (ArgumentNotFoundException e)
    {
      Command.missingArgument(e);
      return;
    } catch (ArgumentParsingException e)
    {
      Command.parsingException(e);
      return;
    } catch (Exception e)
    {
      out.println(e);
    }
  }

  public void resetLogger(String[] args, PrintStream out)
  {
    // Only the bare command is accepted; any extra word prints help instead.
    if (args.length != 1)
    {
      help("", out);
      return;
    }

    Hub.resetLogger();
  }

  public void quit(String[] args, PrintStream out)
  {
    if (args.length != 1)
    {
      help("", out);
      return;
    }
  }

}

/*
 * Turns an argument array into a CommandLine checked against a set of Options. A subclass's
 * flatten first splits the arguments into tokens, and parseFull walks them. It passes each known
 * option to handleOption, which pulls the option's following values through parseOptionArgs.
 * Afterwards it fills still-missing options from Properties and checks the required ones.
 * Per-parse state lives in the options, commandLine and requiredArgs fields, which setOptions and
 * parseFull reset at the start of every parse.
 */
package app.options;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.List;
import java.util.ListIterator;
import java.util.Properties;

public abstract class BasicParser implements Parser
{

  private Options options;

  protected CommandLine commandLine;
  private List requiredArgs;

  public BasicParser()
  {
  }

  @Override
  public CommandLine parse(Options options, String arguments[], boolean stopAtNonOption)
      throws ParseException2
  {
    // Passes no properties, so handleProperties returns at once.
    return parseFull(options, arguments, null, stopAtNonOption);
  }

  /**
   * Subclasses turn the raw arguments into the tokens parseFull walks, and they receive the same
   * stopAtNonOption flag.
   */
  protected abstract String[] flatten(Options options, String arguments[], boolean stopAtNonOption);

  protected void checkRequiredOptions()
      throws MissingOptionException
  {
    // Each option or required group met during parsing is removed from this list, so whatever is
    // left was required but never given.
    if(!getRequiredArgs().isEmpty())
    {
      throw new MissingOptionException(getRequiredArgs());
    } else
    {
      return;
    }
  }

  protected Options getOptions()
  {
    return options;
  }

  protected List getRequiredArgs()
  {
    return requiredArgs;
  }

  public CommandLine parseFull(Options options, String arguments[], Properties properties, boolean stopAtNonOption)
      throws ParseException2
  {
    // Clears values left on the registered Option objects, which handleProperties writes to
    // directly.
    for(Option option : (List<Option>) options.getOptions())
    {
      option.clearValues();
    }
    
    // This must run before the tokens are handled, because it rebuilds the required list that
    // handleOption removes from.
    setOptions(options);
    commandLine = new CommandLine();
    boolean eatTheRest = false;

    // A null array parses like an empty one, so required options are still checked.
    if(arguments == null)
    {
      arguments = new String[0];
    }
    // The iterator is passed to handleOption and parseOptionArgs, which advance it to consume
    // option values.
    List tokenList = Arrays.asList(flatten(getOptions(), arguments, stopAtNonOption));
    for(ListIterator iterator = tokenList.listIterator(); iterator.hasNext();)
    {
      String token = (String) iterator.next();

      // A token of exactly "--" ends option parsing, and every later token becomes an argument.
      if("--".equals(token))
      {
        eatTheRest = true;
      } else if("-".equals(token))
      {
        // With stopAtNonOption, a lone "-" is not added itself but ends option parsing; otherwise
        // it is kept as a plain argument.
        if(stopAtNonOption)
        {
          eatTheRest = true;
        } else
        {
          commandLine.addArg(token);
        }
      } else
      if(token.startsWith("-"))
      {
        // In stop mode an unknown dash token becomes the first argument and ends parsing; without
        // stop mode, handleOption throws UnrecognizedOptionException for it.
        if(stopAtNonOption && !getOptions().hasOption(token))
        {
          eatTheRest = true;
          commandLine.addArg(token);
        } else
        {
          handleOption(token, iterator);
        }

      } else
      {
        commandLine.addArg(token);
        if(stopAtNonOption)
        {
          eatTheRest = true;
        }
      }
      // Drains the remaining tokens and drops any further "--". With tokens "-a", "--", "x", "--",
      // "y" and a known flag a, the result is option a with arguments x and y.
      if(eatTheRest)
      {
        while(iterator.hasNext())
        {
          String str = (String) iterator.next();
          if(!"--".equals(str))
          {
            commandLine.addArg(str);
          }
        }
      }
    }

    // Runs after the tokens, so options given on the command line take precedence over properties.
    handleProperties(properties);
    checkRequiredOptions();
    return commandLine;
  }

  /**
   * Consumes tokens as values until it meets a registered option name starting with "-" or the
   * option rejects a value with a RuntimeException. In both cases the iterator steps back one, so
   * parseFull reads that token next.
   */
  public void parseOptionArgs(Option opt, ListIterator iter)
      throws MissingArgumentException
  {
    while(iter.hasNext())
    {
      String str = (String) iter.next();

      if(getOptions().hasOption(str) && str.startsWith("-"))
      {
        iter.previous();
        break;
      }
      try
      {
        opt.addValueForProcessing(Util.stripLeadingAndTrailingQuotes(str));
      } catch(RuntimeException ex)
      {
        iter.previous();
        break;
      }
    }
    // For example, "-f" as the last token, where f takes a required argument, leaves no values and
    // throws.
    if(opt.getValues() == null && !opt.hasOptionalArg())
    {
      throw new MissingArgumentException(opt);
    } else
    {
      return;
    }
  }

  protected void handleOption(String token, ListIterator iterator)
      throws ParseException2
  {
    if(!getOptions().hasOption(token))
    {
      throw new UnrecognizedOptionException((new StringBuffer()).append("Unrecognized option: ").append(token).toString(),
          token);
    }

    // Values are collected on a clone, which is the object added to the command line.
    Option option = (Option) getOptions().getOption(token).clone();
    if(option.isRequired())
    {
      getRequiredArgs().remove(option.getKey());
    }
    if(getOptions().getOptionGroup(option) != null)
    {
      OptionGroup group = getOptions().getOptionGroup(option);
      if(group.isRequired())
      {
        getRequiredArgs().remove(group);
      }
      group.setSelected(option);
    }
    if(option.hasArgs())
    {
      parseOptionArgs(option, iterator);
    }
    commandLine.addOption(option);
  }

  protected void handleProperties(Properties properties)
  {
    if(properties == null)
    {
      return;
    }
    for(Enumeration<?> enumeration = properties.propertyNames(); enumeration.hasMoreElements();)
    {
      String option = enumeration.nextElement().toString();

      // Only options absent from the command line are considered, and names with no registered
      // option are skipped.
      if(!commandLine.hasOption(option))
      {
        Option opt = getOptions().getOption(option);
        if(opt == null)
        {
          continue;
        }
        String value = properties.getProperty(option);
        if(opt.hasArgs())
        {
          // A value is added only when the option holds none yet; a rejected value is ignored, and
          // the option is still added.
          if(opt.getValues() == null || opt.getValues().length == 0)
          {
            try
            {
              opt.addValueForProcessing(value);
            } catch(RuntimeException ex)
            {
            }
          }
        } else
        if(!"yes".equalsIgnoreCase(value) && !"true".equalsIgnoreCase(value) && !"1".equalsIgnoreCase(value))
        {
          // Flag options are added only for "yes", "true" or "1" in any letter case.
          continue;
        }
        commandLine.addOption(opt);
      }
    }

  }

  protected void setOptions(Options options)
  {
    this.options = options;
    // Copies the required keys so that removals during a parse leave the Options list untouched.
    requiredArgs = new ArrayList(options.getRequiredOptions());
  }

}

/*
 * Registers command-line options under their key and, when present, their long name, and records
 * the keys of required options. Lookups strip leading hyphens, so "-v", "--v" and "v" all find the
 * same entry.
 */
package app.options;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Options implements Serializable
{

    /**
     * Every option, keyed by getKey.
     */
    private Map shortOpts = new HashMap();
    private Map longOpts = new HashMap();
    /**
     * Keys of required options, in order of addition, each at most once.
     */
    private List requiredOpts = new ArrayList();
    /**
     * Read by getOptionGroup using the option's key.
     */
    private Map optionGroups = new HashMap();

    public Options addOption(Option opt)
    {
        String key = opt.getKey();

        // add it to the long option list
        if(opt.hasLongOpt())
        {
            longOpts.put(opt.getLongOpt(), opt);
        }

        // if the option is required add it to the required list
        if(opt.isRequired())
        {
            // Re-adding a required option moves its key to the end instead of listing it twice.
            if(requiredOpts.contains(key))
            {
                requiredOpts.remove(requiredOpts.indexOf(key));
            }
            requiredOpts.add(key);
        }

        // An option with an existing key replaces the earlier one.
        shortOpts.put(key, opt);
        return this;
    }

    public Option getOption(String opt)
    {
        opt = Util.stripLeadingHyphens(opt);

        // A short key wins over a long name that is spelled the same.
        if(shortOpts.containsKey(opt))
        {
            return (Option)shortOpts.get(opt);
        }

        return (Option)longOpts.get(opt);
    }

    public OptionGroup getOptionGroup(Option opt)
    {
        return (OptionGroup) optionGroups.get(opt.getKey());
    }

    public List getRequiredOptions()
    {
        // Returns the live list; BasicParser copies it before removing keys.
        return requiredOpts;
    }

    public boolean hasOption(String opt)
    {
        opt = Util.stripLeadingHyphens(opt);
        return shortOpts.containsKey(opt) || longOpts.containsKey(opt);
    }

    List getOptions()
    {
        // Built from shortOpts alone, since every added option is stored there.
        return new ArrayList(shortOpts.values());
    }

    @Override
    public String toString()
    {
        StringBuffer buf = new StringBuffer();
        buf.append("[ Options: [ short ");
        buf.append(shortOpts.toString());
        buf.append(" ] [ long ");
        buf.append(longOpts);
        buf.append(" ]");

        return buf.toString();
    }
    
}

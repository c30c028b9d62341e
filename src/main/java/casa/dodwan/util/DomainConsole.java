/*
 * Text console for a Domain that lets a user add, list and remove patterns, with transmission and
 * gossiping sub-consoles registered under "t" and "g". Each pattern is stored in patterns_ under a
 * user id and also added to the gossiping service's local profile. Removal looks the id up in
 * patterns_, so only patterns added through this console can be withdrawn. Commands are chosen by
 * the first letter of the first argument.
 */
package casa.dodwan.util;

import casa.dodwan.docware.Descriptor;

import java.io.BufferedReader;
import java.io.PrintStream;
import java.util.HashMap;
import java.util.Map;

public class DomainConsole extends Console {

    public Domain domain_;
    /**
     * Maps each user-given id to its Descriptor. Reusing an id replaces the map entry, but the
     * earlier descriptor stays in the local profile.
     */
    private Map<String,Descriptor> patterns_ =
    	new HashMap<String,Descriptor>();
    
    public DomainConsole(Domain domain) {
        this("domain%",domain);
    }
    
    public DomainConsole(String prompt_,Domain domain) {
        super();
        this.domain_ = domain;
        this.prompt_ = prompt_;
        addSubConsole("t", "[t]ransmission",   domain_.transmissionService.console());
        addSubConsole("g", "[g]ossiping",   domain_.gossipingService.console());
    }

    /**
     * Reads the id from -k and the descriptor text from -desc. A missing or malformed argument is
     * reported and nothing is added.
     */
    public void addPattern(String[] args, PrintStream out) {
    	String id = null;
    	String desc = null;
    	
    	try {
            id = ArgumentParsing.searchString("-k", args);
            desc = ArgumentParsing.searchString("-desc", args);
    	} catch (ArgumentNotFoundException e) {
    		Command.missingArgument(e);
    		return;
        } catch (ArgumentParsingException e) {
        	Command.parsingException(e);
            return;
        } catch (Exception e) {
        	out.println(e);
        }
        
        Descriptor d = Descriptor.fromAttributes(desc);
        
        patterns_.put(id, d);
        domain_.gossipingService.addToLocalProfile(d);
        
        return;
    }

    /**
     * Only ids present in patterns_ can be removed; any other id prints "Unknown pattern" and
     * leaves the profile as it is.
     */
    public void removePattern(String[] args, PrintStream out) {
    	String id = null;
    	
    	try {
            id = ArgumentParsing.searchString("-k", args);
    	} catch (ArgumentNotFoundException e) {
    		Command.missingArgument(e);
    		return;
        } catch (ArgumentParsingException e) {
        	Command.parsingException(e);
            return;
        } catch (Exception e) {
        	out.println(e);
        }
        
        Descriptor d = patterns_.get(id);
        
        if (d==null) {
          out.println("Unknown pattern");
          return;
        }
        
        patterns_.remove(id);
        domain_.gossipingService.removeFromLocalProfile(d);

        return;
    }

    /**
     * Accepts nothing beyond the command word; any extra argument prints help instead. Ids are
     * padded or cut to ten columns by DataFormatting.toString.
     */
    public void listPatterns(String[] args, PrintStream out) {
        if (args.length!=1) {
            help("  ",out);
            return;
        }
        
        out.println(DataFormatting.toString("Id",10)+"\tPattern");
        for (String id : patterns_.keySet())
            out.println(
            	DataFormatting.toString(id,10)+"\t"+
            	patterns_.get(id)
            );
        out.println();
        
    }

    @Override
    public void help(String l, PrintStream out) {
        out.println(
        l+"[a]dd [-k id] [-desc desc_string]\n"+
        l+"[l]ist\n"+
        l+"[r]emove [-k id]");
        subHelp(l,out);
    }

    @Override
    public void processCommand(String[] args, BufferedReader in, PrintStream out) {
        if (args.length<1) {
            help("  ",out);
            return;
        }
        if (args[0].startsWith("a")) {
            addPattern(args,out);
        } else if (args[0].startsWith("l")) {
            listPatterns(args,out);
        } else if (args[0].startsWith("r")) {
            removePattern(args,out);
        } else if (args[0].startsWith("h")) {
            out.println("Pub/Sub Service: Command Set\n");
            help("  ",out);            
        } else {
            super.processCommand(args,in,out);
        }
    }
    
}

/*
 * Builds and starts one node's service stack: an Environment of peers, a transmission service over
 * it, and a gossiping service fed by the transmission dispatcher and the given cache. Transmission
 * starts first and stops last, in both the constructor and suspend/resume.
 */
package casa.dodwan.util;

import casa.dodwan.cache.CacheService;
import casa.dodwan.gossip.GossipingService;
import casa.dodwan.transmission.TransmissionService;

public class Domain {

    public Environment environment;
    public CacheService cacheService;
    public GossipingService gossipingService;
    public TransmissionService transmissionService;
    private Console console_ = null;

    public Domain(CacheService cacheService) throws Exception {
    	this.cacheService = cacheService;
    	environment = new Environment();
    	transmissionService = new TransmissionService(environment);
    	gossipingService = new GossipingService(transmissionService,cacheService.cache,environment);
    	transmissionService.dispatcher.addSink(gossipingService);
    	// Start services
    	transmissionService.enable();
    	gossipingService.enable();
    }
    
    public Console console() {
        if (console_==null)
            console_ = new DomainConsole(this);
        return console_;
    }    
    
    public void suspend() {
    	gossipingService.suspend();
    	transmissionService.suspend();
    	// Clearing moves the current peers into the environment's old-peer map, so peers that
    	// return reuse their Host records.
    	environment.clearPeers();
    }
    
    public void resume() {
    	transmissionService.resume();
    	// Waits 200 ms after transmission resumes before gossiping restarts. An interrupt just
    	// cuts the wait short.
    	try { Thread.sleep(200);} catch (Exception e) {}
    	gossipingService.resume();
    }
    
}

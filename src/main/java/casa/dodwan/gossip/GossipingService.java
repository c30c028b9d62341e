/*
 * Runs a pull-based gossip protocol that copies cached documents, fragment by fragment, between
 * this host and its neighbours. Incoming messages arrive through write(), which dispatches on the
 * "_gtype" attribute: data fragments (no type), "time", "profile", "offer", "missing" and
 * "request". A typical exchange is a loop: one side sends an offer, the other answers with a
 * request naming one "did/num" fragment, the fragment comes back, and its receipt is acknowledged
 * in the next request. Each Host object keeps the per-peer state these handlers share: canProvide,
 * couldUse, duplicates, expected, pid, lastAckedPid and helloCnt. Its atomic busy flag acts as a
 * per-peer lock that is taken before an offer cycle starts and released once nothing is left to
 * offer. Cache callbacks (addPayload), presence callbacks (addPeer, updatePeer, removePeer) and
 * local profile changes start new cycles through initiateTransactions.
 */
package casa.dodwan.gossip;

import casa.dodwan.cache.Cache;
import casa.dodwan.cache.CacheListener;
import casa.dodwan.config.DodwanEnvironment;
import casa.dodwan.docware.Descriptor;
import casa.dodwan.docware.Payload;
import casa.dodwan.docware.Profile;
import casa.dodwan.docware.ProfileZipBufferizer;
import casa.dodwan.message.Message;
import casa.dodwan.util.Bufferizer;
import casa.dodwan.util.Catalog;
import casa.dodwan.util.Console;
import casa.dodwan.util.DataFormatting;
import casa.dodwan.util.Environment;
import casa.dodwan.util.Host;
import casa.dodwan.util.Logger;
import casa.dodwan.util.PresenceListener;
import casa.dodwan.util.RandomSeed;
import casa.dodwan.util.Service;
import casa.dodwan.util.Sink;
import casa.dodwan.util.SystemEnvironment;
import casa.dodwan.util.Verbosity;

import java.util.BitSet;
import java.util.Date;
import java.util.HashSet;
import java.util.Random;
import java.util.Set;

public class GossipingService extends Service implements Sink<Message>, CacheListener, PresenceListener {

    /**
     * Local document store that fragments are read from and written to; this service also
     * registers itself as its listener so that new payloads trigger gossip.
     */
    private Cache cache_;

    public Verbosity verbosity = new Verbosity();

    private Console console_ = null;

    public Environment environment;

    private Host localHost_= null;

    /**
     * Maximum number of documents put in one offer; the constructor overwrites this default with
     * the configured value.
     */
    private int offer_capacity_ = 1;

    /**
     * Reused outgoing profile message whose "_pid" and payload are rewritten on every local
     * profile change; processRequest sends this same instance to any peer that asks for it.
     */
    private Message localProfile_;

    /**
     * Destination of every outgoing protocol message and data fragment, through sendMessage.
     */
    private Sink<Message> sink_;

    private Bufferizer<Profile> profileBufferizer_ = new ProfileZipBufferizer();

    private Random random_ = new Random(RandomSeed.getSeed());

    /**
     * Set from the "degraded" system property; when true, addPayload returns before
     * initiateTransactions.
     */
    private boolean degradedMode = false;

    /**
     * Wires the service to the cache and environment, and builds the initial profile message
     * before registering for presence events, so localHost_.pid is already set when the first
     * addPeer sends an offer announcing it.
     */
    public GossipingService(Sink<Message> sink, Cache cache, Environment environment) {
        super();
        sink_ = sink;
        cache_ = cache;
        this.environment = environment;
        this.localHost_= this.environment.getLocalHost();
        cache_.addListener(this);

        offer_capacity_ = DodwanEnvironment.getInstance().offer_capacity;

        // Peer connection
        createProfileMessage();
        this.environment.addListener(this);

        // * Degraded mode: Do not take initiative to send documents to peers
        String degradedModeStr = System.getProperty("degraded");
        // Boolean.parseBoolean yields true only for "true" in any letter case; any other value, or
        // a missing property, leaves degraded mode off.
        try {
            if (degradedModeStr != null)
                degradedMode    = Boolean.parseBoolean(degradedModeStr);
            if (degradedMode)
                Logger.log("gossip", "running in degraded mode");
        } catch (Exception e) {
            // Nothing to do
        }
    }

    private void logPeerStatus(Host peer) {
        Logger.log("debug_gossip", "logPeerStatus: peer=" + peer.id + ",couldUse={" + peer.couldUse + "},canProvide={" + peer.canProvide + "},duplicates={" + peer.duplicates + "}");

    }

    /**
     * Builds and sends the next request to a peer. It drops cancelled documents from the peer's
     * catalogs, moves the offered fragments we already hold into peer.duplicates and reports them,
     * acknowledges mid separately, then picks one still-needed fragment at random to ask for.
     * Parameter mid is the fragment just received, or null. Parameter mack is an extra catalog of
     * fragments to refuse, or null.
     */
    private void sendRequest(Host peer, String mid, Catalog mack) {
        Catalog dids;
        try {
            // Cancel messages
            Set<String> cids= new HashSet<>();
            // Cancelled ids are collected from both catalogs and listed in "_cids", so the peer
            // learns about the cancellation as well.
            for (String docId : peer.canProvide.keySet()) {
                if (cache_.isCancelled(docId)) {
                    cids.add(docId);
                }
            }
            for (String docId : peer.duplicates.keySet()) {
                if (cache_.isCancelled(docId)) {
                    cids.add(docId);
                }
            }
            // We don't bother peers about cancelled message
            peer.canProvide.remove(cids);
            peer.duplicates.remove(cids);
            // Order do matter here: first canProvide, then duplicates.
            dids = new Catalog();
            // Offered fragments that the cache already holds count as duplicates. For example,
            // offered {0,1,2} and cached {0,1} gives {0,1} reported, and the clone keeps the
            // peer's own BitSet unchanged by the and().
            for (String docId : peer.canProvide.keySet()) {
                if (cache_.contains(docId)) {
                    BitSet cached = cache_.getFragments(docId);
                    BitSet duplicate = (BitSet)peer.canProvide.getFragments(docId).clone();
                    // Retrieve the common part
                    duplicate.and(cached);
                    if (!duplicate.isEmpty()) {
                        dids.put(docId, duplicate);
                    }
                }
            }
            peer.duplicates.add(dids);
            peer.canProvide.remove(dids);

            if (mack == null) {
                mack = new Catalog();
            }
            // The merged catalog is what ends up in the "_dids" attribute, so refusals passed by
            // the caller travel together with the detected duplicates.
            mack.add((Catalog)dids.clone());
            // The fragment just received is acknowledged separately, not in the catalog
            if (mid != null && mack != null) {
                // Ids are split at the last slash, so "a/b/3" gives document "a/b" and fragment 3.
                // A non-numeric suffix throws, the outer catch prints the trace, and no request is
                // sent.
                int ind = mid.lastIndexOf("/");
                String did = mid.substring(0, ind);
                int num = Integer.valueOf(mid.substring(ind+1));              
                // Just received
                BitSet ackedFrags = mack.getFragments(did);
                if (ackedFrags != null) {
                    ackedFrags.clear(num);
                    if (ackedFrags.isEmpty()) {
                        mack.remove(did);
                    }
                }
            }
            // An empty catalog becomes null so that createRequest leaves out the "_dids" attribute
            // entirely.
            if (mack != null && mack.isEmpty()) {
                mack = null;
            }
            // -------------------------------------------------------------------------------------------
            // Generate request
            // -------------------------------------------------------------------------------------------
            String docIds[]= new String[]{};
            String nmid= null;
            if (!peer.canProvide.isEmpty()) {
                docIds = peer.canProvide.keySet().toArray(docIds);
                // The document is chosen uniformly among those the peer can still provide; when
                // none are left, "_none_" asks for nothing and clears expected.
                nmid = docIds[random_.nextInt(docIds.length)];
            }
            if (nmid == null) {
                nmid = "_none_";
                peer.expected= null;
            } else {
                // We know that he has at least the fragment we need
                BitSet frag =  peer.canProvide.getFragments(nmid);
                int fn;
                if (frag.get(0)) {
                    // The first fragment is asked first if it is available
                    fn = 0;
                } else {
                    // The start index is below the cardinality, which never exceeds the highest
                    // set index plus one, so a set bit is always found. For example, {1,2,9} gives
                    // starts 0, 1 or 2, which pick fragment 1, 1 or 2.
                    fn = frag.nextSetBit(random_.nextInt(frag.cardinality()));
                }
                nmid += "/";
                nmid += fn;
                peer.expected= nmid;
            }
            // Arguments map as: nmid goes to "_mid" (what we ask for), mid to "_mack" (what we
            // just got), the merged catalog to "_dids", and the cancelled ids to "_cids".
            Message m = createRequest(peer.id, nmid, mid, mack, cids, null, null);
            sendMessage(m);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns true as soon as the descriptor matches any profile entry; an empty profile matches
     * nothing, so that peer is offered no documents.
     */
    private boolean descMatchesProfile(Descriptor desc, Set<Descriptor> profile) {
        for (Descriptor profd : profile) {
            if (desc.matches(profd)) {
                return true;
            };
        }
        return false;
    }

    private void sendMessage(Message m) {
        try {
            sink_.write(m);
        } catch (Exception e) {
            Logger.log("gossip", "warning: tx failed");
            e.printStackTrace();
        }
    }

    /**
     * A descriptor without a deadline never expires; a deadline equal to the current millisecond
     * already counts as obsolete.
     */
    private boolean obsolete(Message m) {
        Date deadline = m.getDescriptor().getDeadline();
        if (deadline == null) {
            return false;
        } else {
            long now = System.currentTimeMillis();
            long diff = deadline.getTime() - now;
            return diff <= 0;
        }
    }

    /**
     * Handles an incoming data fragment whose key is "did/num". It stores the fragment unless it
     * is unexpected, obsolete or already cached, then calls sendRequest to acknowledge it and ask
     * for the next one.
     */
    private void processStandardMessage(String mid, String sdr, Message m) {
        Host peer= environment.getPeer(sdr);
        // Anything other than the exact fragment last requested from this peer, or anything from
        // an unknown sender, is only logged and then ignored.
        boolean alien = (peer == null || !mid.equals(peer.expected));
        // We localize the handling of deadline in this function
        boolean obsolete= false;
        // We localize the handling of control duplicates
        boolean dup= false;
        String did = null;
        int num = -1;
        if (!alien) {
            // Message id is <did>/<frag>
            int ind = mid.lastIndexOf("/");
            did = mid.substring(0, ind);
            num = Integer.valueOf(mid.substring(ind+1));
            // Only fragment 0 carries the real descriptor (see sendPayload), so the deadline can
            // only be checked there.
            if (num == 0) {
                obsolete = obsolete(m);
            }
            dup = cache_.contains(did, num);
        }
        Logger.log("provide", "< sdr=" + sdr + ",mid=" + mid + (obsolete ? " (obsolete)" : "") + (dup ? " (dup)" : "") + (alien ? " (alien)" : ""));
        if (alien) {
            return;
        }
        if (obsolete) {
            // Deny all the fragments the peer offered for this obsolete message
            BitSet ackedf = peer.canProvide.getFragments(did);
            Catalog mack= new Catalog();
            mack.put(did, (BitSet)ackedf.clone());
            Logger.log("debug", "denying obsolete message: {" + mack + "}");
            peer.canProvide.remove(did);
            // The refused fragments go through sendRequest into "_dids", so the provider adds them
            // to its duplicates and stops offering this document.
            this.sendRequest(peer, null, mack);
            return;
        }
        // Optimized processing of duplicates: !obsolete ensured
        if (!dup && !obsolete) {
            if (num == 0) {
                Descriptor desc= m.getDescriptor();
                // The incoming descriptor's id is "did/num"; it is reset to the bare document id
                // before caching so that later fragments attach to it.
                desc.setDocumentId(did);
                cache_.addDescriptor(desc);
            }
            cache_.addPayload(did, num, m.getPayload());
        }
        // Sent even for duplicates, so the peer still receives the acknowledgement and the
        // exchange moves on.
        this.sendRequest(peer, mid, null);
    }

    /**
     * Returns the integer after the last slash, or -1 when there is no slash or no valid integer:
     * "d1/4" gives 4, while "d1" and "d1/x" give -1.
     */
    private static int parseFragmentNumber(String mid) {
        int ind = mid.lastIndexOf("/");
        if (ind < 0) {
            return -1;
        }
        try {
            return Integer.parseInt(mid.substring(ind+1));
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    /**
     * Builds an empty-payload request addressed through "_rcv". Each optional attribute is written
     * only when its argument is present, and empty catalogs or sets are omitted.
     */
    private Message createRequest(String rcv, String mid, String mack, Catalog dids, Set<String> cids, String pid, String pack) {
        Message ret= new Message();
        Descriptor desc= new Descriptor();
        ret.setDescriptor(desc);
        ret.setPayload(new byte[0]);
        desc.setUniqueDocumentId();
        desc.setAttribute("_rcv", rcv);
        desc.setAttribute("_gtype", "request");
        if (mid != null) {
            desc.setAttribute("_mid", mid);
        }
        if (mack != null) {
            desc.setAttribute("_mack", mack);
        }
        
        String didsStr= null;
        if (dids != null && !dids.isEmpty()) {
            didsStr = DataFormatting.toString(dids, ",");
            desc.setAttribute("_dids", didsStr);
        }
        String cidsStr= null;
        if (cids != null && !cids.isEmpty()) {
            cidsStr = DataFormatting.toString(cids, ",");
            desc.setAttribute("_cids", cidsStr);
        }
        if (pid != null) {
            desc.setAttribute("_pid", pid);
        }
        if (pack != null) {
            desc.setAttribute("_pack", pack);
        }
        Logger.log("request", "> rcv=" + rcv + (mid == null ? "" : ",mid=" + mid) + (mack == null ? "" : ",mack=" + mack) + (didsStr == null ? "" : ",dids={" + didsStr + "}") + (cidsStr == null ? "" : ",cids={" + cidsStr + "}") + (pid == null ? "" : ",pid=" + pid) + (pack == null ? "" : ",pack=" + pack));
        return ret;
    }

    /**
     * Stores a peer's advertised profile when its pid differs from the one already recorded,
     * always acknowledges the pid with "_pack", then starts an offer cycle if the peer's lock is
     * free. A missing pid, an unknown peer or an undecodable payload stops it before any reply.
     */
    private void processProfile(String sdr, Descriptor desc, byte buf[]) {
        String pidStr = desc.getAttribute("_pid");
        if (pidStr == null) {
            Logger.log("error", "No pid in profile");
            return;
        }
        int pid = Integer.parseInt(pidStr);
        Host peer= environment.getPeer(sdr);
        if (peer == null) {
            Logger.log("error", "Unknown peer");
            return;
        }
        // An equal pid means this profile was already applied, so decoding is skipped, but the
        // acknowledgement below is still sent.
        boolean isDup = (pid == peer.pid);
        Logger.log("profile", "< sdr=" + peer.id + ",pid=" + pid + (isDup ? " (dup)" : " (update)"));
        if (!isDup) {
            Profile profile = null;
            try {
              profile = profileBufferizer_.fromBuffer(buf);
            } catch (Exception e) {
                Logger.log("error", "Could not extract profile from payload");
                return;
            }
            Set<Descriptor> descm= profile.descriptors();
            peer.pid= pid;
            environment.setPeerProfile(peer.id, descm);
        }

        // "_none_" requests no fragment; the request only serves to carry "_pack".
        Message m= createRequest(peer.id, "_none_", null, null, null, null, pidStr);
        sendMessage(m);
        // compareAndSet makes sure only one offer cycle per peer runs at a time; if a cycle is
        // already running, it will pick up the new profile later.
        if (peer.busy.compareAndSet(false, true)) {
            Logger.log("gossip", "id=" + peer.id + ", lock acquired");
            this.updateAndSendOfferForPeer(peer);
        }
    }

    /**
     * Chooses the next offer for a peer that is already locked. If the peer has not acknowledged
     * our current pid, the offer only announces it through "_spid" and lists no documents.
     * Otherwise the catalog is rebuilt.
     */
    private void updateAndSendOfferForPeer(Host peer) {
        // Update our offer
        String mids= null;
        if (localHost_.pid != peer.lastAckedPid) {
            mids = String.valueOf(localHost_.pid);
            peer.couldUse.clear();
        } else {
            this.updateOfferForPeer(peer);
        }
        // The lock is released only here, when there is neither a pid to announce nor anything to
        // offer; in every other case it stays held while the peer answers.
        if (peer.couldUse.isEmpty() && mids == null) {
            Logger.log("gossip", "id=" + peer.id + ", lock released");
            peer.busy.set(false);
        } else {
            this.sendOffer(peer, mids);
        }
    }

    /**
     * Fragments we hold minus those the peer can give us and those it already has. For example,
     * cached {0,1,2}, canProvide {1} and duplicates {0} leave {2}; the clone keeps the cache's
     * BitSet unchanged.
     */
    private BitSet checkAvailFragments(String did, Host peer) {
        BitSet ret = (BitSet)cache_.getFragments(did).clone();
        BitSet sentTo = peer.canProvide.getFragments(did);
        if (sentTo != null) {
            ret.andNot(sentTo);
        }
        BitSet duplicates = peer.duplicates.getFragments(did);
        if (duplicates != null) {
            ret.andNot(duplicates);
        }
        return ret;
    }

    /**
     * Parses the comma-separated "_dst" list; callers treat a null result as a document with no
     * explicit destinations.
     */
    private Set<String> getDestinations(Descriptor desc) {
        String dst = desc.getAttribute("_dst");
        return DataFormatting.splitToSet(dst, ",");
    }

    private Set<String> getReceived(Descriptor desc) {
        String rcvd = desc.getAttribute("_rcvd");
        return DataFormatting.splitToSet(rcvd, ",");
    }

    /**
     * Marks the document cancelled in the cache. If the local host is not in "_rcvd", the payload
     * is purged as well; failures are only logged.
     */
    private void cancelMessage(String key) {
        Descriptor desc = cache_.getDescriptor(key);
        try {
            Logger.log("gossip", "cancel mid=" + key);
            cache_.cancel(key);
            Set<String> received = getReceived(desc);
            // If we do not have received the message, then we certainly do not want
            // to process its payload.
            if (received == null || !received.contains(localHost_.id)) {
                cache_.purgePayload(key);
            }

        } catch (Exception e) {
                Logger.log("gossip", "cancel " + key + " failed");
        }
    }

    /**
     * Rebuilds peer.couldUse, limited to offer_capacity_ documents. Each one must be uncancelled,
     * match the peer's profile, be allowed by mayOffer and still have fragments the peer lacks.
     */
    private void updateOfferForPeer(Host peer) {
        if (!peer.busy.get()) {
            Logger.log("error", "id=" + peer.id + ", unlocked");
        }
        // Holding the cache monitor keeps the key set and the fragment BitSets stable while they
        // are read and combined.
        synchronized(cache_) {
            Catalog couldUse= peer.couldUse;
            couldUse.clear();
            int cnt = 0;
            Set<String> outdated = new HashSet<String>();
            // Duplicate records are narrowed to fragments still cached; documents that have left
            // the cache are dropped so that they stop affecting checkAvailFragments.
            for (String did : peer.duplicates.keySet()) {
                if (cache_.contains(did)) {
                    // Refresh duplicate BitSet: this is an && here cause we're doing only cached stuff
                    peer.duplicates.getFragments(did).and(cache_.getFragments(did));
                } else {
                    // No longer in the cache
                    outdated.add(did);
                    continue;
                }
            }
            peer.duplicates.remove(outdated);
            for (String did : cache_.getKeys()) {
                // The count is of documents, not fragments: with a capacity of 1, an offer lists a
                // single document with all its available fragments.
                if (cnt >= offer_capacity_) {
                    break;
                }
                if (cache_.isCancelled(did)) {
                    continue;
                }
                Descriptor desc = cache_.getDescriptor(did);
                if (descMatchesProfile(desc, peer.profile)) {
                    Set<String> dst = getDestinations(desc);
                    if (mayOffer(did, peer.id, dst)) {
                        BitSet availFrag = checkAvailFragments(did, peer);
                        if (!availFrag.isEmpty()) {
                            couldUse.put(did, availFrag);
                            cnt += 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Sends an offer listing peer.couldUse in "_mids", and the announced local pid when spid is
     * given.
     */
    private void sendOffer(Host peer, String spid) {
        Message ret= new Message();
        Descriptor desc= new Descriptor();
        ret.setDescriptor(desc);
        ret.setPayload(new byte[0]);
        desc.setUniqueDocumentId();
        desc.setAttribute("_rcv", peer.id);
        desc.setAttribute("_gtype", "offer");
        if (spid != null) {
            desc.setAttribute("_spid", spid);
            // Echoes the peer's pid as we last recorded it, so the receiver can check in
            // processOffer whether we hold its current profile.
            desc.setAttribute("_rpid", String.valueOf(peer.pid));
        }
        String mids= null;
        Catalog mutualMs= peer.couldUse;
        if (!mutualMs.isEmpty()) {
            mids = DataFormatting.toString(mutualMs, ",");
            desc.setAttribute("_mids", mids);
        }
        Logger.log("offer","> rcv=" + peer.id + (spid == null ? "" : ",spid=" + spid + ",rpid=" + peer.pid) + (mids == null ? "" : ",mids={" + mids + "}"));
        sendMessage(ret);
        // Any outgoing offer counts as activity, which restarts the stale-transaction count used
        // by checkNoLongerTiedPeer.
        peer.helloCnt = 0;
    }

    /**
     * Tells a peer that a requested fragment (mid) cannot be served or that a document (cid) is
     * cancelled; a refused mid is also dropped from couldUse.
     */
    private void sendMissingNotification(Host peer, String mid, String cid) {
        Message ret= new Message();
        Descriptor desc= new Descriptor();
        ret.setDescriptor(desc);
        ret.setPayload(new byte[0]);
        desc.setUniqueDocumentId();
        desc.setAttribute("_rcv", peer.id);
        desc.setAttribute("_gtype", "missing");
        if (mid != null) {
            desc.setAttribute("_mid", mid);
            // We won't resend it
            peer.couldUse.remove(mid);
        }
        if (cid != null) {
            desc.setAttribute("_cid", cid);
        }
        Logger.log("missing", "> rcv=" + peer.id + ((mid == null) ? "" : ",mid=" + mid) + ((cid == null) ? "" : ",cid=" + cid));
        sendMessage(ret);
    }

    /**
     * Replaces peer.canProvide with the received offer, updates the profile bookkeeping in both
     * directions, then either handles profiles through "_pid" or "_pack" or requests a fragment.
     * The profile branch sends no fragment request in that round.
     */
    private void processOffer(String sdr, Descriptor desc) {
        String spid = desc.getAttribute("_spid");
        String rpid = desc.getAttribute("_rpid");
        String midss = desc.getAttribute("_mids");

        Logger.log("offer", "< sdr=" + sdr + (spid == null ? "" : ",spid=" + spid) + (rpid == null ? "" : ",rpid=" + rpid) + (midss == null ? "" : ",mids={" + midss + "}"));

        Host peer= environment.getPeer(sdr);
        if (peer == null) {
            Logger.log("offer", "discarding: sdr=" + sdr + " is unknown");
            return;
        }
        Catalog mids;
        if (midss != null) {
            mids = DataFormatting.splitToCatalog(midss, ",");
        } else {
            mids = new Catalog();
        }
        Catalog missingButFirstFrgmts= new Catalog();
        for (String did : mids.keySet()) {
            BitSet ff= mids.getFragments(did);
            // A document can only be started from fragment 0, which carries the descriptor, so an
            // offer that lacks it for a document we have not started is unusable and is refused.
            if (!cache_.contains(did, 0) && !ff.get(0)) {
                missingButFirstFrgmts.put(did, (BitSet)ff.clone());
            }
        }
        if (missingButFirstFrgmts.isEmpty()) {
            missingButFirstFrgmts= null;
        } else {
            // Remove documents whose first fragment is missing from offer
            mids.remove(missingButFirstFrgmts);
        }
        // The offer fully replaces the previous catalog rather than being merged into it.
        peer.canProvide = mids;
        // Possibly, a duplicate has been borne out
        for (String did: mids.keySet()) {
            this.checkPeerReached(peer, did);
        }
        // Profile up to date?
        if (rpid != null) {
            // rpid is the pid the peer holds for us; when it is stale, a new offer cycle announces
            // the current one.
            int rpidi= Integer.parseInt(rpid);
            peer.lastAckedPid = rpidi;
            if (rpidi != localHost_.pid) {
                if (peer.busy.compareAndSet(false, true)) {
                    Logger.log("gossip", "id=" + peer.id + ", lock acquired");
                    updateAndSendOfferForPeer(peer);
                }
            }
        }
        // If the announced pid is new, the profile is requested through "_pid"; if it is already
        // known, it is only acknowledged through "_pack".
        if (spid != null) {
            Message m;
            int spidi= Integer.parseInt(spid);
            if (spidi != peer.pid) {
                Logger.log("profile", "> request rcv=" + peer.id + ",pid=" + spidi);
                m = createRequest(peer.id, null, null, null, null, spid, null);
            } else {
                m = createRequest(peer.id, "_none_", null, null, null, null, spid);
            }
            sendMessage(m);
        } else {
            // The unusable documents are passed as refusals, so the provider files them as
            // duplicates.
            sendRequest(peer, null, missingButFirstFrgmts);
        }
    }

    /**
     * Reacts to a peer's refusal: a cid cancels that document locally, while a mid removes the
     * unavailable fragment from the peer's catalogs. Either way a new request follows so the
     * exchange continues.
     */
    private void processMissingNotification(String sdr, Descriptor desc) {
        String mid= desc.getAttribute("_mid");
        String cid= desc.getAttribute("_cid");
        Host peer= environment.getPeer(sdr);
        boolean alien = peer == null;
        Logger.log("missing", "< sdr=" + sdr + (mid == null ? "" : ",mid=" + mid) + (cid == null ? "" : ",cid=" + cid) + (alien ? " (alien)" : ""));
        if (alien) {
            return;
        }
        if (cid != null) {
            // Cancel notification: mark message as ignorable
            try {
                this.cancelMessage(cid);
                peer.canProvide.remove(cid);
                peer.duplicates.remove(cid);
            } catch (Exception e1) {
                Logger.log("gossip", "warning: failed to cancel " + cid);
            }
            this.sendRequest(peer, null, null);
            return;
        } else if (mid == null) {
            Logger.log("error", "No mid in notification");
            return;
        }
        // 'Expected' may be null (see sendRequest) initially
        if (!mid.equals(peer.expected)) {
            Logger.log("gossip", "warning: cancel notification received for unexpected msg " + mid);
        }

        // The mid is parsed as a one-entry catalog, "did/num" becoming did with fragment num, so
        // it can be removed from both catalogs.
        Catalog mack= DataFormatting.splitToCatalog(mid, ",");
        peer.canProvide.remove(mack);
        peer.duplicates.remove(mack);
        // What is expected has been cancelled
        this.sendRequest(peer, null, null);
    }

    /**
     * Serves a peer's request. It applies the profile acknowledgement, fragment acknowledgements,
     * duplicate reports and cancellations in that order, sends our profile if asked, then either
     * offers again ("_none_") or sends the requested fragment.
     */
    private void processRequest(String sdr, Descriptor desc) {
        String mid= desc.getAttribute("_mid");
        String cids= desc.getAttribute("_cids");
        // Acknowledgment
        String mack= desc.getAttribute("_mack");
        // Duplicate detected
        String dids= desc.getAttribute("_dids");
        // Profile handling
        String pid= desc.getAttribute("_pid");
        String pack= desc.getAttribute("_pack");

        Logger.log("request", "< sdr=" + sdr + (mid == null ? "" : ",mid=" + mid) + (mack == null ? "" : ",mack=" + mack + "") + (dids == null ? "" : ",dids={" + dids + "}") + (cids == null ? "" : ",cids={" + cids + "}") + (pid == null ? "" : ",pid=" + pid) + (pack == null ? "" : ",pack=" + pack + ""));


        Host peer= environment.getPeer(sdr);
        if (peer == null) {
            Logger.log("gossip", "warning: discarding request received from unknown peer " + sdr);
            return;
        }
        // A request shows the peer is active, so the stale-transaction count restarts.
        peer.helloCnt = 0;

        // First things first
        if (pack != null) {
            int packi = Integer.valueOf(pack);
            peer.lastAckedPid = packi;
        }

        // Process acknowledgments
        if (mack != null) {
            // "_mack" holds one "did/num" fragment; it is recorded as held by the peer only if we
            // hold it too, and checkPeerReached may then mark the peer as reached.
            int num = parseFragmentNumber(mack);
            String did = (num < 0) ? null : mack.substring(0, mack.lastIndexOf("/"));
            if (did != null && cache_.contains(did, num)) {
                peer.duplicates.set(did, num);
                peer.couldUse.clear(did, num);
                this.checkPeerReached(peer, did);
            } else {
                Logger.log("gossip", "warning: ignoring acknowledgment " + mack);
            }
        }
        // Fragments the peer already has or refuses are never offered to it again until
        // updateOfferForPeer refreshes duplicates.
        if (dids != null) {
            Catalog dists= DataFormatting.splitToCatalog(dids, ",");
            peer.duplicates.add(dists);
            peer.couldUse.remove(dists);
            for (String did : dists.keySet()) {
                this.checkPeerReached(peer, did);
            }
        }
        
        // Cancellation
        if (cids != null) {
            // Each listed document is cancelled here unless it already is, and is removed from the
            // peer's catalogs either way.
            for (String did: cids.split(",")) {
                try {
                    if (!cache_.isCancelled(did)) {
                        this.cancelMessage(did);
                    }
                    peer.canProvide.remove(did);
                    peer.duplicates.remove(did);
                } catch (Exception e1) {
                    Logger.log("gossip", "warning: failed to cancel " + did);
                }
            }
        }

        // Our current profile is always the one sent, even when the requested pid is stale; the
        // shared message is readdressed to this peer before sending.
        if (pid != null) {
            Descriptor profileDesc= localProfile_.getDescriptor();
            int pidi= Integer.valueOf(pid);
            if (pidi != localHost_.pid) {
                Logger.log("profile", "warning: pid=" + pidi + " different from current one (" + localHost_.pid + ")");
                pidi = localHost_.pid;
            }
            Logger.log("profile", "> rcv=" + peer.id + ",pid=" + pidi);
            profileDesc.setAttribute("_rcv", peer.id);
            sendMessage(localProfile_);
        } 
 
        // A profile-only request has no mid and therefore does not continue the transaction.
        if (mid == null) {
            return;
        } 
        // The lock should already be held during a transaction; if it was free, it is taken here
        // and a warning is logged.
        if (peer.busy.compareAndSet(false, true)) {
            Logger.log("warning", "< id=" + peer.id + ", unlocked");
            Logger.log("gossip", "< id=" + peer.id + ", lock acquired");
        }

        if (mid.equals("_none_")) {
            // Just acknowledging
            this.updateAndSendOfferForPeer(peer);
        } else {
            // Do sendPayload after acknowledgment processing globally
            int num = parseFragmentNumber(mid);
            // A malformed id cannot be served, so the peer is told it is missing rather than being
            // left waiting.
            if (num < 0) {
                Logger.log("gossip", "warning: invalid mid " + mid);
                sendMissingNotification(peer, mid, null);
                return;
            }
            String did = mid.substring(0, mid.lastIndexOf("/"));
            sendPayload(did, num, mid, peer);
        }
    }

    /**
     * Logs the difference between the local clock and the sender's "st" timestamp: st=1000 and
     * now=1250 log an offset of 250 ms, transit time included.
     */
    private void processTime(String sdr, Descriptor desc) {
        long now = System.currentTimeMillis();
        long st = Long.parseLong(desc.getAttribute("st"));
        Logger.log("time", "< sdr=" + sdr + ",sent=" + st + ",now=" + now + ",offset=" + (now-st));
    }

    /**
     * Answers a fragment request: a cancelled document gets a cid notice, a fragment that is
     * absent or has no payload gets a mid notice, and otherwise the fragment is sent as a data
     * message.
     */
    private void sendPayload(String did, int num, String fullId, Host peer) {
        if (cache_.isCancelled(did)) {
            // Send a cancel notification
            sendMissingNotification(peer, null, did);
            return;
        }
        if (!cache_.contains(did, num)) {
            // Send a missing notification
            sendMissingNotification(peer, fullId, null);
            return;
        }

        // Pick payload from cache
        Payload p = cache_.getPayload(did + "-" + num);
        // Payloads are looked up under "did-num", while protocol ids use "did/num".
        if (p != null) {
            Descriptor cachedDesc = null;
            // A copy of the cached descriptor is used so that readdressing it does not change the
            // stored one.
            if (num == 0) {
                cachedDesc= new Descriptor(cache_.getDescriptor(did));
            } else {
                // If not first fragment, do not provide the descriptor to avoid 
                // unnecessary treatement by the receiver 'write()'
                cachedDesc = new Descriptor();
            }

            // Update mid
            cachedDesc.setDocumentId(did + "/" + num);
            // The id is rewritten to "did/num", the form processStandardMessage splits on receipt;
            // "_rcv" addresses it to the requesting peer.
            cachedDesc.setAttribute("_rcv", peer.id);
            Message m= new Message(cachedDesc);
            m.setPayload(p.getBytes());
            Logger.log("provide", "> rcv=" + peer.id + ",mid=" + fullId);
            sendMessage(m);
        } else {
            sendMissingNotification(peer, fullId, null);
        }
    }

    /**
     * Entry point for every incoming message; a message without "_sdr" is dropped because no reply
     * could be addressed.
     */
    public void write(Message m) throws Exception {
        Descriptor desc= m.getDescriptor();
        String key = desc.getKey();
        String sdr= desc.getAttribute("_sdr");
        if (sdr == null) {
            // How do we answer? To who?
            Logger.log("error", "No sdr in message");
            return;
        }
        if (verbosity.isEnabled()) {
            System.out.println("GossipingService.write(\'" + key + "\')");
        }
        // No business with standard messages
        String gtype = desc.getAttribute("_gtype");
        // Data fragments are handled before the own-sender and "_rcv" checks, since
        // processStandardMessage already rejects anything this host did not request.
        if (gtype == null) {
            this.processStandardMessage(key, sdr, m);
            return;
        }
        // Do not process gossiping protocol messages sent by ourself
        // There is little chance we know ourself in the environment.
        if (sdr.equals(SystemEnvironment.host)) {
            if (verbosity.isEnabled()) {
                System.out.println(" Abort: ignoring our own announces");
            }
            return;
        }
        // Time probes are processed without the "_rcv" check, so one sent without a receiver
        // reaches every host.
        if (gtype.equals("time")) {
            this.processTime(sdr, desc);
            return;
        }
        String rcv = m.getDescriptor().getAttribute("_rcv");
        // The remaining types are point-to-point and are handled only when addressed to this host.
        if (rcv == null || !rcv.equals(SystemEnvironment.host)) {
            return;
        }
        if (gtype.equals("profile")) {
            this.processProfile(sdr, desc, m.getPayload());
            return;
        }
        if (gtype.equals("offer")) {
            this.processOffer(sdr, desc);
            return;
        }
        if (gtype.equals("missing")) {
            this.processMissingNotification(sdr, desc);
            return;
        }
        if (gtype.equals("request")) {
            this.processRequest(sdr, desc);
            return;
        }
    }

    /**
     * Tries to start an offer cycle with every known peer whose lock is free; locked peers are
     * skipped and pick up changes in their next cycle.
     */
    private void initiateTransactions() {
        Set<Host> peers = new HashSet<Host>();
        // Peers are copied under the environment's monitor and then processed outside it, so
        // sending does not hold that lock.
        synchronized(environment) {
            peers.addAll(environment.getPeers());
        }
        for (Host peer : peers) {
            if (peer.busy.compareAndSet(false, true)) {
                Logger.log("gossip", "id=" + peer.id + ", lock acquired");
                updateAndSendOfferForPeer(peer);
            }
        }
    }

    /**
     * Removes a peer from a document's destinations once, as far as our catalogs show, it holds
     * every fragment. Cancelled documents, documents not addressed to this peer and unknown
     * fragment counts are skipped.
     */
    private void checkPeerReached(Host peer, String did) {
        Descriptor desc = cache_.getDescriptor(did);
        if (desc == null) {
            return;
        }
        // If this is a cancelled message, peer is 'certainly' aware of it ...
        String cancelled= desc.getAttribute("_cancelled");
        if (cancelled != null && cancelled.equals("true")) {
            return;
        }
        Set<String> dst = getDestinations(desc);
        if (dst == null || !dst.contains(peer.id)) {
            return;
        }
        int fn = desc.getNbFragments() ;
        if (fn <= 0) {
            return;
        }
        // Count the fragments the peer already has
        BitSet dups = peer.duplicates.getFragments(did);
        BitSet couldBeGivenBack = peer.canProvide.getFragments(did);
        int frag = 0;
        if (dups != null) {
            frag = dups.cardinality();
        }
        if (couldBeGivenBack != null) {
            frag += couldBeGivenBack.cardinality();
        }
        // For example, 3 fragments with duplicates {0,1} and canProvide {2} add up to 3, so the
        // peer counts as reached.
        if (fn - frag == 0) {
            // The peer has all the fragments of the message
            this.removeDestination(desc, peer.id);
        }
    }

    /**
     * Decides whether a document may be offered to a peer. No "_dst" means broadcast; a document
     * addressed only to this host is never forwarded; a listed peer is always eligible. When every
     * destination is a currently known peer, it is not relayed through others. For example, with
     * dst {A,B}, local A, peer C and known peers {B,C}, the result is false; with known peers {C},
     * it is true.
     */
    private boolean mayOffer(String did, String destinationPeer, Set<String> dst) {
        // When a message has no explicit destinations, it is considered to be intended for everyone
        if (dst == null) {
            return true;
        }
        // This changes only the set returned by getDestinations; the descriptor's "_dst" attribute
        // is left as it was.
        dst.remove(localHost_.id);
        if (dst.isEmpty()) {
            return false;
        }
        if (dst.contains(destinationPeer)) {
            return true;
        }
        // We assume the destination peer cancel its subscription before disconnected
        if (environment.getIds().containsAll(dst)) {
            return false;
        }
        return true;
    }

    /**
     * Called when the local copy is complete, to remove this host from the document's
     * destinations.
     */
    private void checkDestination(String did) {
        Descriptor desc = cache_.getDescriptor(did);
        if (desc == null) {
            return;
        }
        // If this is a cancelled message, the local host cannot be a destination peer
        String cancelled= desc.getAttribute("_cancelled");
        if (cancelled != null && cancelled.equals("true")) {
            return;
        }
        removeDestination(desc, localHost_.id);
    }

    /**
     * Moves a destination from "_dst" to "_rcvd" and rewrites both attributes; "_dst"="A,B" with A
     * removed becomes "_dst"="B" and "_rcvd"="A".
     */
    private void removeDestination(Descriptor desc, String destination) {
        String did = desc.getDocumentId();
        Set<String> dst = getDestinations(desc);
        if (dst == null || !dst.contains(destination)) {
            return;
        }
        // Announcing destination has been reached
        Set<String> rcvd = getReceived(desc);
        if (rcvd == null) {
            rcvd = new HashSet<String>();
        }
        dst.remove(destination);
        rcvd.add(destination);
        String dstStr = DataFormatting.toString(dst, ",");
        String rcvdStr = DataFormatting.toString(rcvd, ",");
        desc.setAttribute("_dst", dstStr);
        desc.setAttribute("_rcvd", rcvdStr);
        Logger.log("gossip","update mid=" + did + ":dst={" + dstStr + "},rcvd={" + rcvdStr + "}");
        // Once every destination has been reached, the document is cancelled, which spreads
        // through "_cids" and missing notices.
        if (dst.isEmpty()) {
            cancelMessage(did);
        }
    }

    public void addDescriptor(Descriptor desc) {
    }

    /**
     * Cache callback for each stored fragment: a completed document may reach this host as a
     * destination, and new content starts offer cycles unless degraded mode is on.
     */
    public void addPayload(String did, int fn) {
        boolean complete = cache_.isComplete(did);
        if (complete) {
            this.checkDestination(did);
        }
        if (degradedMode) {
            return;
        }
        this.initiateTransactions();
    }

    public void messageComplete(Descriptor desc) {
    }

    public void cancel(String key) {
    }

    public void remove(String key) {
    }

    public void update(Descriptor desc) {
    }

    /**
     * Sets the initial pid to a random value in 0..99999 and encodes an empty profile as the
     * payload.
     */
    private void createProfileMessage() {
        Logger.log("profile", "(create)");
        localHost_.pid = random_.nextInt(100000);
        localProfile_ = new Message();
        Descriptor desc= new Descriptor();
        localProfile_.setDescriptor(desc);
        desc.setAttribute("_gtype", "profile");
        desc.setAttribute("_pid", String.valueOf(localHost_.pid));
        desc.setUniqueDocumentId();
        try {
            localProfile_.setPayload(profileBufferizer_.toBuffer(new Profile()));
        } catch (Exception e) {
            e.printStackTrace();
        }
        Logger.log("profile", "create (local) pid=" + localHost_.pid);
    }

    /**
     * Bumps the pid, gives the message a new unique id and re-encodes the current local profile.
     * An encoding failure returns early, with the new pid already set.
     */
    private void updateProfileMessage() {
        Descriptor desc= localProfile_.getDescriptor();
        // The pid wraps modulo 1000: a starting pid of 54321 becomes 322, and 999 becomes 0.
        localHost_.pid = (localHost_.pid + 1) % 1000;
        desc.setAttribute("_pid", String.valueOf(localHost_.pid));
        desc.setUniqueDocumentId();
        Profile profile= new Profile();
        for (Descriptor subDesc : localHost_.profile) {
            profile.add(subDesc);
        }
        try {
            byte buffer[] = profileBufferizer_.toBuffer(profile);
            localProfile_.setPayload(buffer);
        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
        Logger.log("profile", "update (local) pid=" + localHost_.pid);
    }

    /**
     * Changing the profile bumps the pid, so every peer's lastAckedPid is now stale and its next
     * offer announces the new pid.
     */
    synchronized public void addToLocalProfile(Descriptor desc) {
        localHost_.profile.add(desc);
        updateProfileMessage();
        // Local profile changed ...
        this.initiateTransactions();
    }

    synchronized public void removeFromLocalProfile(Descriptor desc) {
        localHost_.profile.remove(desc);
        updateProfileMessage();
        // Local profile changed ...
        this.initiateTransactions();
    }

    /**
     * compareAndSet(true, true) only tests that the lock is held. After two or more presence
     * updates without an offer or request, the offer is resent without releasing the lock.
     */
    private void checkNoLongerTiedPeer(Host p) {
        if (p.busy.compareAndSet(true, true) && p.helloCnt >= 2) {
            Logger.log("gossip", "warning: a transaction with " + p.id + " was engaged long ago");
            this.updateAndSendOfferForPeer(p);
        }
    }

    /**
     * Starts a fresh exchange with a newly seen peer; the peer lookup is assumed to succeed.
     */
    public void addPeer(String id) {
        Logger.log("gossip", "add " + id);
        Host peer = environment.getPeer(id);
        // -1 never equals a local pid, which is never negative, so the first offer always
        // announces our profile.
        peer.lastAckedPid = -1;
        peer.helloCnt = 0;
        this.checkNoLongerTiedPeer(peer);
        if (peer.busy.compareAndSet(false, true)) {
            Logger.log("gossip", "id=" + id + ", lock acquired");
            this.updateAndSendOfferForPeer(peer);
        }
    }

    /**
     * Frees a lost peer's lock so that a later addPeer can start a new exchange.
     */
    public void removePeer(String id) {
        Logger.log("gossip", "remove " + id);
        Host host =  environment.getPeer(id);
        if (host == null) {
            return;
        }
        if (host.busy.compareAndSet(true, false)) {
            Logger.log("gossip", "id=" + id + ", lock released");
        }
    }

    /**
     * Each presence update increases helloCnt, which sendOffer and processRequest reset; this is
     * how checkNoLongerTiedPeer detects a stalled transaction.
     */
    public void updatePeer(String id) {
        Host peer = environment.getPeer(id);
        if (peer == null) {
            Logger.log("gossip", "warning: unkown peer=" + id);
            return;
        }
        peer.helloCnt += 1;
        this.checkNoLongerTiedPeer(peer);
    }

    public void clearPeers() {
    }

    /**
     * A second suspend returns before reaching the superclass.
     */
    public void suspend() {
        if (verbosity.isEnabled()) {
            System.out.println("GossipingService.suspend()");
        }
        if (isSuspended_) {
            if (verbosity.isEnabled()) {
                System.out.println("  Abort: already suspended...");
            }
            return;
        }
        super.suspend();
    }

    public void resume() {
        if (verbosity.isEnabled()) {
            System.out.println("GossipingService.resume()");
        }
        super.resume();
    }

    /**
     * The console is created on first use and then reused.
     */
    public Console console() {
        if (console_ == null) {
            console_ = new GossipingServiceConsole(this);
        }
        return console_;
    }

    /**
     * Sends a clock probe stamped with the local time in "st"; with a null rcv it carries no
     * "_rcv", and write still processes it on every receiver.
     */
    public void sendTime(String rcv) {
        Descriptor desc = new Descriptor();
        desc.setUniqueDocumentId();
        desc.setAttribute("_gtype", "time");
        if (rcv != null) {
            desc.setAttribute("_rcv", rcv);
        }
        Message m = new Message();
        m.setDescriptor(desc);
        m.setPayload(new byte[0]);
        long st = System.currentTimeMillis();
        desc.setAttribute("st", String.valueOf(st));
        this.sendMessage(m);
        Logger.log("time", "> rcv=" + rcv + ",st=" + st); 
    }
}

/*
 * Keeps a HashMap alongside the file-based repository it extends. Lookups, key and element
 * listings and size are answered from the map alone, while put, delete and clear change both the
 * files and the map. load adds an entry to the map only, so get returns it even though no file was
 * written. The map starts empty; initialize fills it from the file store's keys.
 */
package casa.dodwan.util;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;

public class HybridRepository<OBJ_TYPE>
  extends FileBasedRepository<OBJ_TYPE> {
  protected HashMap<String, OBJ_TYPE> map_ = new HashMap<String, OBJ_TYPE>();
  public Verbosity verbosity = new Verbosity();

  public HybridRepository(File path, Bufferizer<OBJ_TYPE> bufferizer) {
    super(path, bufferizer);
  }

  private void initialize() {
    if (verbosity.isEnabled())
      System.out.println("HybridRepository.initialize()");

    // Reads through the parent's getKeys and get, so it loads from the files rather than from the
    // map-based overrides.
    for (String key : super.getKeys()) {
      if (verbosity.isEnabled())
        System.out.println("  Loading " + key + " from filesystem");

      OBJ_TYPE obj = super.get(key);
      map_.put(key, obj);
    }

  }

  @Override
  public void clear() {
    if (verbosity.isEnabled())
      System.out.println("HybridRepository.clear()");

    super.clear();
    map_.clear();
  }

  public boolean contains(String key) {
    return map_.containsKey(key);
  }

  @Override
  public void delete(String key) {
    if (verbosity.isEnabled())
      System.out.println("HybridRepository.delete(" + key + ")");

    // Only keys present in the map are deleted from the files; a key on disk that is absent from
    // the map stays there.
    if (map_.containsKey(key)) {
      super.delete(key);
      map_.remove(key);
    }
  }

  @Override
  public OBJ_TYPE get(String key) {
    if (verbosity.isEnabled())
      System.out.println("HybridRepository.get(" + key + ")");

    return map_.get(key);
  }

  @Override
  public Collection<OBJ_TYPE> getElements() {
    if (verbosity.isEnabled())
      System.out.println("HybridRepository.getElements()");

    // This is the map's live view, so later puts and deletes show through it.
    return map_.values();
  }

  @Override
  public Collection<String> getKeys() {
    if (verbosity.isEnabled())
      System.out.println("HybridRepository.getKeys()");

    return map_.keySet();
  }

  @Override
  public int size() {
    if (verbosity.isEnabled())
      System.out.println("HybridRepository.size()");

    return map_.size();
  }

  public void put(String key, OBJ_TYPE data) {
    if (verbosity.isEnabled())
      System.out.println("HybridRepository.put(" + key + ")");

    // The file is written before the map, so if the file write throws, the map does not gain the
    // entry.
    super.put(key, data);
    map_.put(key, data);
  }

  /**
   * This methods allows to enter data directly in the dodwan data repository.
   * In comparison with the method put(), the data is loaded only in memory.
   * 
   * @param key 
   * @param data
   */
  public void load(String key, OBJ_TYPE data) {
    if (verbosity.isEnabled())
      System.out.println("HybridRepository.load(" + key + ")");

    map_.put(key, data);
  }

}

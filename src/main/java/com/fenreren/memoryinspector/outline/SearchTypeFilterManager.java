package com.fenreren.memoryinspector.outline;

import com.fenreren.memoryinspector.model.ClassType;

import java.util.ArrayList;
import java.util.regex.Pattern;

import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Text;

/**
 * Manages search filters in the outline view menu.
 */
public class SearchTypeFilterManager {
  private Combo filterChoiceCombo;
  private Text  filterText;

  /**
   * Creates and initializes a new manager for the outline view.
   * @param filterChoiceCombo the combo box used to select the new filter.
   * @param filterText the text box used type the content of the filter.
   */
  public SearchTypeFilterManager (final Combo filterChoiceCombo, final Text filterText) {
    this.filterChoiceCombo = filterChoiceCombo;
    this.filterText = filterText;
  }

  /**
   * Filters an array of {@link ClassType} using the the search filter entered in the outline view.
   * @param classTypes the {@link ClassType}[] to filter.
   * @return the filtered list of {@link ClassType}.
   */
  public ClassType[] searchTypeFilter (final ClassType[] classTypes) {
    // Combo index 0 is starts-with, 1 contains, 2 ends-with, 3 regex and 4 subclass. No selection
    // (-1) or any other index yields an empty array.
    final int index = this.filterChoiceCombo.getSelectionIndex ();
    final String filterTextValue = this.filterText.getText ();
    switch (index) {
      case 0:
        return this.startWithFilter (classTypes, filterTextValue);
      case 1:
        return this.containsFilter (classTypes, filterTextValue);
      case 2:
        return this.endWithFilter (classTypes, filterTextValue);
      case 3:
        return this.regexFilter (classTypes, filterTextValue);
      case 4:
        return this.subclassFilter (classTypes, filterTextValue);
      default:
        return new ClassType[0];
    }
  }

  /**
   * Filters the {@link ClassType}[] array using a search Text (Start with)
   * @param classTypes the {@link ClassType}[] to filter.
   * @param filterText the string to compare to values of {@link ClassType} of the array.
   * @return {@link ClassType}[] filtered.
   */
  public ClassType[] startWithFilter (final ClassType[] classTypes, String filterText) {
    final ArrayList<ClassType> filterClassTypes = new ArrayList<> ();
    // A null array yields an empty array. Both sides are lowercased, so matching ignores case, and
    // empty text keeps every type.
    if (classTypes != null) {
      final int length = classTypes.length;
      filterText = filterText.toLowerCase ();
      int i = -1;
      while (++i < length) {
        if (classTypes[i].getName ().toLowerCase ().startsWith (filterText)) {
          filterClassTypes.add (classTypes[i]);
        }
      }
    }
    return filterClassTypes.toArray (new ClassType[0]);
  }

  /**
   * Filters the {@link ClassType}[] array using a search Text (contains).
   * @param classTypes the {@link ClassType}[] to filter.
   * @param filterText the string to compare to values of {@link ClassType} of the array.
   * @return {@link ClassType}[] filtered.
   */
  public ClassType[] containsFilter (final ClassType[] classTypes, String filterText) {
    final ArrayList<ClassType> filterClassTypes = new ArrayList<> ();
    // Same null, case and empty-text rules as startWithFilter.
    if (classTypes != null) {
      final int length = classTypes.length;
      filterText = filterText.toLowerCase ();
      int i = -1;
      while (++i < length) {
        if (classTypes[i].getName ().toLowerCase ().contains (filterText)) {
          filterClassTypes.add (classTypes[i]);
        }
      }
    }
    return filterClassTypes.toArray (new ClassType[0]);
  }

  /**
   * Filters the {@link ClassType}[] array using a search Text (ends with)
   * @param classTypes the {@link ClassType}[] to filter.
   * @param filterText the string to compare to values of {@link ClassType} of the array.
   * @return {@link ClassType}[] filtered.
   */
  public ClassType[] endWithFilter (final ClassType[] classTypes, String filterText) {
    final ArrayList<ClassType> filterClassTypes = new ArrayList<> ();
    // Same null, case and empty-text rules as startWithFilter.
    if (classTypes != null) {
      final int length = classTypes.length;
      filterText = filterText.toLowerCase ();
      int i = -1;
      while (++i < length) {
        if (classTypes[i].getName ().toLowerCase ().endsWith (filterText)) {
          filterClassTypes.add (classTypes[i]);
        }
      }
    }
    return filterClassTypes.toArray (new ClassType[0]);
  }

  /**
   * Filters the {@link ClassType}[] array using a regular expression.
   * @param classTypes the {@link ClassType}[] to filter.
   * @param filterText the string to compare to values of {@link ClassType} of the array.
   * @return {@link ClassType}[] filtered.
   */
  public ClassType[] regexFilter (final ClassType[] classTypes, String filterText) {
    final ArrayList<ClassType> filterClassTypes = new ArrayList<> ();
    // Unlike the text filters, a null array returns null, and empty text returns the input array
    // itself rather than a new one.
    if (classTypes == null || filterText.equals ("")) {
      return classTypes;
    }
    final int length = classTypes.length;
    filterText = filterText.toLowerCase ();
    // Dots become literal and '*' becomes a wildcard; other regex characters keep their meaning.
    // For example, "java.*list" becomes "java[.].*list".
    filterText = filterText.replaceAll ("\\.", "[.]");
    filterText = filterText.replaceAll ("\\*", ".*");
    int i = -1;
    while (++i < length) {
      // The appended ".*" makes this a prefix match on the whole name, so "java[.]util" matches
      // "java.util.list". An invalid pattern throws PatternSyntaxException.
      if (Pattern.matches (filterText + ".*", classTypes[i].getName ().toLowerCase ())) {
        filterClassTypes.add (classTypes[i]);
      }
    }
    return filterClassTypes.toArray (new ClassType[0]);
  }

  /**
   * Returns all sub classes of a class.
   * @param classTypes the {@link ClassType}[] to filter.
   * @param filterText the name of the super class.
   * @return the {@link ClassType}[] having the given class as a super class.
   */
  public ClassType[] subclassFilter (final ClassType[] classTypes, String filterText) {
    final ArrayList<ClassType> filterClassTypes = new ArrayList<> ();
    if (classTypes == null || filterText.equals ("")) {
      return classTypes;
    }
    final int length = classTypes.length;
    // The name must equal a superclass name exactly, ignoring case.
    filterText = filterText.toLowerCase ();
    int i = -1;
    while (++i < length) {
      ClassType superClass = classTypes[i].getSuperClass ();
      boolean isSubclass = false;
      // Walks the whole superclass chain, so indirect subclasses match. The named class itself is
      // never included, because the walk starts at its superclass.
      while (!isSubclass && superClass != null) {
        if (filterText.equals (superClass.getName ().toLowerCase ())) {
          isSubclass = true;
        }
        superClass = superClass.getSuperClass ();
      }
      if (isSubclass) {
        filterClassTypes.add (classTypes[i]);
      }
    }
    return filterClassTypes.toArray (new ClassType[0]);
  }
}

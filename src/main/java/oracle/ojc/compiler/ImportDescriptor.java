/*
 * Resolves a source file's import declarations, with one descriptor per declaration chained
 * through next. processImports walks the chain from the file's importList and calls processImport
 * on each descriptor. processImport walks the qualifier names through package and class scopes,
 * creates package symbols for names it cannot find, and enters ImportSymbol entries into the
 * current package scope; static imports are only queued on the file's usil list.
 * importInnerClasses adds the visible inner classes of an imported class under their simple names,
 * recursively. Everything entered during processing is recorded, then moved out of the package
 * scope into the file's importDeclarations.
 */
package oracle.ojc.compiler;

import java.util.ArrayList;

final class ImportDescriptor {

  /**
   * Bits of flags. ID_STAR marks an on-demand import and ID_STATIC a static one.
   * ID_PACKAGENOTFOUND is set when the walk had to create a package symbol for a name it did not
   * find, and importInnerClasses clears it once a class is reached.
   */
  static final byte ID_STAR            = (byte) (1 << 0);
  static final byte ID_STATIC          = (byte) (1 << 1);
  static final byte ID_PACKAGENOTFOUND = (byte) (1 << 2);

  /**
   * Source position of the declaration, used for the symbols created from it and for most
   * diagnostics.
   */
  int pos;
  /**
   * Next declaration of the same file; processImports follows this chain in order.
   */
  ImportDescriptor next;
  /**
   * The imported name: qualifierList holds the leading names and identifier the last one. For a
   * star import the identifier is the name just before the star.
   */
  UnresolvedSymbol importSymbol;
  /**
   * ImportSymbol entries created by this descriptor, in creation order, including those for inner
   * classes.
   */
  ArrayList importSymbolList;
  byte flags;

  ImportDescriptor(int pos, UnresolvedSymbol importSymbol, byte flags) {
    this.pos = pos;
    this.importSymbol = importSymbol;
    this.flags = flags;
    this.importSymbolList = new ArrayList();
  }

  /**
   * Imports each inner class of classSymbol that is not local and is either public or in the
   * current package, then recurses into it. For a class A with inner class B, and B with inner
   * class C, both B and C become importable by simple name. A name already imported as a class
   * (kind 32) in the package or global scope is kept, and that inner class's subtree is skipped.
   */
  void importInnerClasses(Parser parser, RawClassSymbol classSymbol, int pos) {
    // Loads the class when it has no class scope yet, before its inner class list is read.
    if (classSymbol.classScope == null) {
      classSymbol.loadType(parser, pos);
    }
    // A class was reached, so the import no longer counts as naming a missing package.
    flags &= ~ID_PACKAGENOTFOUND;
    TypeSymbolList tsList = classSymbol.cd.innerClassList;
    if (tsList != null) {
      StorageScope globalScope = parser.globalScope;
      StorageScope packageScope = parser.currentPackageScope;
      // Compared by identity: only the very same package scope grants access to non-public inner
      // classes.
      boolean samePkg = (parser.currentPackageScope == classSymbol.getPackageScope());
      do {
        TypeSymbol innerTypeSymbol = tsList.typeSymbol;
        // Inner classes of another package are only visible when public (access bit 1).
        if (!innerTypeSymbol.isLocalInnerClass() && (samePkg || (innerTypeSymbol.access & 1) != 0)) {
          InnerClassSymbol innerClassSymbol = (InnerClassSymbol) innerTypeSymbol;
          if (packageScope != null &&
              packageScope.lookupImportSymbol(innerClassSymbol.identifier,
                                              (byte) 32) == null &&
              globalScope.lookupImportSymbol(innerClassSymbol.identifier,
                                             (byte) 32) == null
              ) {
            ImportSymbol importSymbol = new ImportSymbol(pos, innerClassSymbol, this);
            // Bits 0xc include bit 4, which the single-type import path tests so that an explicit
            // import of the same simple name can be entered alongside this one instead of being
            // rejected.
            importSymbol.flags |= 0xc;
            importSymbolList.add(importSymbol);
            packageScope.enterSymbol(importSymbol);
            // Recurses with the import's own pos, so nested inner classes report at the import
            // declaration.
            importInnerClasses(parser, innerClassSymbol, pos);
          }
        }
        tsList = tsList.next;
      }
      while (tsList != null);
    }
  }

  /**
   * Resolves this one declaration against the parser's current package scope. Static imports are
   * split into class and member and queued for later. Other imports walk the qualifiers, first
   * through packages and then through classes, and finish as a star import of a package or class,
   * or as a single-type import.
   */
  private void processImport(Parser parser, SourceFile sourceFile) {

    IdentifierList identifierList = importSymbol.qualifierList;
    if ((flags & ID_STATIC) != 0) {
      if ((flags & ID_STAR) == 0) {
        // Example: qualifiers [a, b, C] with identifier m. The loop below stops at C, cuts the
        // list after b in place, so importSymbol.qualifierList itself becomes [a, b], and yields
        // package path [a, b], class C and member m. With only [C] the path becomes null.
        Identifier memberName = importSymbol.identifier;
        Identifier className = importSymbol.identifier;
        IdentifierList qualifiers = null;
        // Split off the last qualifier: it names the class, the rest its package.
        for ( ; identifierList != null; identifierList = identifierList.next) {
          if (identifierList.next != null) {
            qualifiers = identifierList;
            continue;
          }
          className = identifierList.identifier;
          if (qualifiers == null) {
            identifierList = null;
          }
          else {
            qualifiers.next = null;
            identifierList = importSymbol.qualifierList;
          }
          break;
        }
        UnresolvedStaticImportList importList =
          new UnresolvedStaticImportList(this,
                                         new UnresolvedClassSymbol(
                                           identifierList,
                                           className, null, parser.globalScope),
                                         memberName);
        // Prepended, so usil holds static imports in reverse declaration order; nothing is
        // resolved here.
        importList.next = sourceFile.usil;
        sourceFile.usil = importList;
      }
      else {
        // For a static star import the identifier names the class, and no member name is given.
        UnresolvedStaticImportList importList =
          new UnresolvedStaticImportList(this,
                                         new UnresolvedClassSymbol(
                                           identifierList,
                                           importSymbol.identifier, null, parser.globalScope),
                                         null);
        importList.next = sourceFile.usil;
        sourceFile.usil = importList;
      }
      return;
    }

    // Resolution starts in the global scope. currentSymbol ends as the last symbol reached, which
    // decides between the package and class branches below.
    Scope currentScope = parser.globalScope;
    Symbol currentSymbol;
    if (identifierList != null) {
      // If the first qualifier is already a class in the global scope, the package walk is skipped
      // and the class walk starts with it.
      currentSymbol = currentScope.lookupSpecificSymbolInScope(identifierList.identifier,
                                                               32, false);
      if (currentSymbol == null) {
        do {
          // Each qualifier is taken as a package (kind 16) if one exists. Otherwise, if it names a
          // class (kind 32), the walk breaks with identifierList still on that name, so the class
          // loop below starts there.
          currentSymbol = currentScope.lookupSpecificSymbolInScope(identifierList.identifier,
                                                                   16, false);
          PackageSymbol pkgSymbol;
          if (currentSymbol == null) {
            currentSymbol =
              currentScope.lookupSpecificSymbolInScope(identifierList.identifier,
                                                       32, false);
            if (currentSymbol != null) {
              break;
            }
            // Neither package nor class: a new package symbol and scope are made and entered so
            // the walk can go on, and ID_PACKAGENOTFOUND records the miss.
            parser.findSourceFileForIdentifier(currentScope,
                                               identifierList.identifier);
            PackageScope packageScope = new PackageScope(parser, (StorageScope) currentScope);
            currentSymbol = pkgSymbol = new PackageSymbol(pos, identifierList.identifier, packageScope);
            currentScope.enterSymbol(pkgSymbol);
            packageScope.packageSymbol = pkgSymbol;

            flags |= ID_PACKAGENOTFOUND;
          }
          else {
            pkgSymbol = (PackageSymbol) currentSymbol;
          }
          // The package's contents are read before the next qualifier is looked up in it.
          pkgSymbol.packageScope.readPackage();
          currentScope = pkgSymbol.packageScope;
          identifierList = identifierList.next;
        }
        while (identifierList != null);
      }
      // Every remaining qualifier must be a class in the scope reached so far. Each one is
      // resolved and its class scope becomes the next scope; the first missing name reports
      // not-found and abandons the import.
      while (identifierList != null) {
        currentSymbol =
          currentScope.lookupSpecificSymbolInScope(identifierList.identifier,
                                                   32, false);
        if (currentSymbol == null) {
          parser.error(Message.errorNotFound, identifierList.pos, false,
                       Message.classString + " " + identifierList.identifier.toString(),
                       "");
          return;
        }
        RawClassSymbol cs = (RawClassSymbol) currentSymbol;
        cs.resolveType(parser,
                       identifierList.pos,
                       true, true);
        currentScope = cs.classScope;

        identifierList = identifierList.next;
      }

      if ((flags & ID_STAR) != 0) {
        // For a star import the last qualifier may be a class, in which case the inner classes of
        // its member class importSymbol.identifier are imported. Otherwise it is a package, and
        // importSymbol.identifier is looked up in it as either package or class (16 | 32).
        if ((currentSymbol.kind & 0x20) != 0) {
          currentSymbol = currentScope.lookupSpecificSymbolInScope(importSymbol.identifier, 32, false);
          if (currentSymbol == null) {
            parser.error(Message.errorNotFound, pos, false,
                         Message.classString + " " + importSymbol.identifier.toString(), "");
            return;
          }
          importInnerClasses(parser, (RawClassSymbol) currentSymbol, pos);
        }
        else {
          PackageSymbol packageSymbol = (PackageSymbol) currentSymbol;
          currentScope = packageSymbol.packageScope;
          // Kind 48 accepts a package or a class. A class found here is not imported itself: its
          // inner classes are, if it is public or in the current package, otherwise errorNotPublic
          // is reported. Either way the method returns.
          currentSymbol = currentScope.lookupSpecificSymbolInScope(importSymbol.identifier,
                                                                   48,
                                                                   false);
          PackageScope packageScope;
          if (currentSymbol != null) {
            if ((currentSymbol.kind & 0x20) != 0) {
              RawClassSymbol classSymbol = (RawClassSymbol) currentSymbol;
              if ((classSymbol.access & 1) == 0 && parser.currentPackageScope != currentScope) {
                parser.error(Message.errorNotPublic, pos, false, classSymbol.errorName(),
                             packageSymbol.errorName());
              }
              else {
                importInnerClasses(parser, classSymbol, pos);
              }
              return;
            }
            packageScope = ( (PackageSymbol) currentSymbol).packageScope;
          }
          else {
            // An unknown name becomes a new package symbol and scope that are entered and read at
            // once.
            packageScope = new PackageScope(parser, (StorageScope) currentScope);
            packageSymbol = new PackageSymbol(pos, importSymbol.identifier,
                                              packageScope);
            currentScope.enterSymbol(packageSymbol);
            packageScope.packageSymbol = packageSymbol;

            packageScope.readPackage();
          }
          // The package scope receives this descriptor and performs the on-demand import.
          packageScope.importPackage(this, pos, true);
        }
      }
      else {
        // Single-type import: the identifier must be a class (kind 32) in the scope reached.
        currentSymbol = currentScope.lookupSpecificSymbolInScope(importSymbol.identifier,
                                                                 32, false);
        RawClassSymbol classSymbol;
        if (currentSymbol != null) {
          classSymbol = (RawClassSymbol) currentSymbol;
        }
        else {
          // An unknown class gets a placeholder symbol entered before loading. Inside a class
          // scope the placeholder is an InnerClassSymbol.
          if (currentScope.kind == Scope.SC_CLASS) {
            classSymbol =
              new InnerClassSymbol(
                pos,
                importSymbol.identifier,
                (short) 0, null, null, false);
          }
          else {
            classSymbol =
              new RawClassSymbol(
                pos,
                importSymbol.identifier,
                (short) 0, null, null, false, false);
          }
          currentScope.enterSymbol(classSymbol);
        }
        // The class is loaded whether it was found or was just entered as a placeholder.
        classSymbol.loadType(parser, pos, null);

        // Looks for an earlier import of the same simple name in the current package scope. The
        // same class again only warns and clears bits 0xc of the earlier import, so it no longer
        // carries bit 4. A different class is an error unless the earlier import has bit 4, as
        // inner-class imports from importInnerClasses do, in which case the new import is entered
        // as well.
        ImportSymbol existingImport = ( (PackageScope) parser.currentPackageScope).
          lookupImportSymbol(classSymbol.identifier, (byte) 32);
        if (existingImport != null) {
          if (existingImport.importedSymbol == classSymbol) {
            parser.warning(null, Message.warningDuplicateImport, pos,
                           classSymbol.errorName());
            existingImport.flags &= ~0xc;
          }
          else if ( (existingImport.flags & 4) == 0) {
            parser.error(Message.errorDoubleImport, importSymbol.pos, false,
                         classSymbol.errorName());
          }
          else {
            ImportSymbol importSymbol = new ImportSymbol(pos, classSymbol, this);
            // Bit 1 marks imports made by a single-type declaration, as opposed to the 0xc marking
            // set by importInnerClasses.
            importSymbol.flags |= 1;
            importSymbolList.add(importSymbol);
            parser.currentPackageScope.enterSymbol(importSymbol);
            importInnerClasses(parser, classSymbol, pos);
          }
        }
        else {
          ImportSymbol importSymbol = new ImportSymbol(pos, classSymbol, this);
          importSymbol.flags |= 1;
          importSymbolList.add(importSymbol);
          parser.currentPackageScope.enterSymbol(importSymbol);

          importInnerClasses(parser, classSymbol, pos);
        }
      }
    }
    else if ((flags & ID_STAR) != 0) {

      // Star import without qualifiers: the identifier is taken only as a package (kind 16). If
      // none exists, one is created, read and flagged ID_PACKAGENOTFOUND.
      currentSymbol = currentScope.lookupSpecificSymbolInScope(importSymbol.identifier,
                                                               16,
                                                               false);
      PackageScope packageScope;
      if (currentSymbol != null) {
        packageScope = ( (PackageSymbol) currentSymbol).packageScope;
      }
      else {
        packageScope = new PackageScope(parser, (StorageScope) currentScope);
        PackageSymbol packageSymbol = new PackageSymbol(pos, importSymbol.identifier,
          packageScope);
        currentScope.enterSymbol(packageSymbol);
        packageScope.packageSymbol = packageSymbol;
        packageScope.readPackage();

        flags |= ID_PACKAGENOTFOUND;
      }
      packageScope.importPackage(this, pos, true);
    }
  }

  /**
   * Does nothing when the file has no package scope. Every symbol entered into the package scope
   * during processing is recorded. The finally block stops recording, copies those symbols into
   * sourceFile.importDeclarations and removes them from the package scope, so one file's imports
   * do not remain in the shared scope, even if processing throws.
   */
  static void processImports(Parser parser, SourceFile sourceFile) {

    ArrayList declarations = new ArrayList();

    parser.currentPackageScope = sourceFile.packageScope;
    if (parser.currentPackageScope != null) {
      parser.currentPackageScope.recordDeclarations(declarations);
      try {
        ImportDescriptor descriptor = sourceFile.importList;
        //
        // Now process the imports
        //
        while (descriptor != null) {
          descriptor.processImport(parser, sourceFile);
          descriptor = descriptor.next;
        }
      }
      finally {
        parser.currentPackageScope.recordDeclarations(null);
        int count = declarations.size();
        // With nothing recorded, importDeclarations keeps its previous value.
        if (count > 0) {
          sourceFile.importDeclarations = new Symbol[count];
          declarations.toArray(sourceFile.importDeclarations);
          parser.currentPackageScope.removeDeclarations(sourceFile.importDeclarations);
        }
      }
    }
  }
}

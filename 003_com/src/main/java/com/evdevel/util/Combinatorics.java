package com.evdevel.util;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

public class Combinatorics {

    /**
     * Joins each group of indexes from Combinations into one space-separated string. Sizes start
     * at 2, so single keywords never appear, and a list with fewer than two keywords gives an
     * empty result.
     */
    public static ArrayList combinations(List keywords)
    {

        ArrayList combinations = new ArrayList();//list la care voi adauga generarile


        int n = keywords.size();

        for (int k = 2; k <= n; k++)
        {
            //creez combinatii bazate pe cuvinte cheie (generez combinatii de 2 cuvante, apoi de 3 etc...)
            Combinations comb = new Combinations(n, k);


            while (comb.hasRemaining()) {
                int[] genCombination = comb.next();

                //creez o combinatie prin concatenare de indexele de combinatie
                StringBuffer currentCombination = new StringBuffer();
                for (int i = 0; i < genCombination.length; i++) {
                    // Each word gets a trailing space, and the trim on the finished string removes
                    // the last one.
                    currentCombination.append(keywords.get(genCombination[i]) + " ");
                }
                combinations.add(currentCombination.toString().trim());//la final, adaug combinatia curenta
            }
              
        }

        return combinations; //return ce am obtinut
    }


    /**
     * Like combinations, but every index group is also reordered by PermutationIterator, so one
     * subset yields several strings. Fewer than two keywords gives an empty list.
     */
    public static ArrayList permutations(List keywords)
    {
        
        ArrayList permutations = new ArrayList();//list la care voi adauga generarile

        int n = keywords.size();

        for (int k = 2; k <= n; k++)
        {
            //creez combinatii bazate pe cuvinte cheie
            Combinations comb = new Combinations(n, k);

            while (comb.hasRemaining()) {
                int[] genCombination = comb.next();

                //creez permutari pe baza combinatiilor, dinnou bazate pe cuvinte cheie
                PermutationIterator perm = new PermutationIterator(genCombination.length);
                
                while (perm.hasNext()) {
                    final int[] perm1 = perm.nextPermutation();
                    //creez o permutatie din indexe de permutatie
                    StringBuffer currentPermutation = new StringBuffer();
                    for (int i = 0; i < perm1.length; i++) {
                        // perm1 holds positions within genCombination, not keyword indexes, so it
                        // reorders only the chosen subset.
                        currentPermutation.append(keywords.get(genCombination[perm1[i]]) + " ");
                    }
                    permutations.add(currentPermutation.toString().trim());//la final, adaug permutarea curenta
                }

            }
        }
        return permutations; //return ce am obtinut
    }


    /**
     *
     * @param sequence expresia din care sa se imparta
     * @param delimitatori : ex : " ,"
     * @return lista de cuvinte
     */
    public static ArrayList tokenize(String sequence, String delimitatori){

        ArrayList list = new ArrayList();

        StringTokenizer st = new StringTokenizer(sequence, delimitatori);
        while (st.hasMoreTokens())
            list.add(st.nextToken());

        return list;
    }

    /**
     * Keeps the first occurrence of each token in its original order, and the comparison is
     * case-sensitive. Using contains makes this quadratic in the number of tokens.
     */
    public static ArrayList uniqueTokens(String sequence, String delimitatori){

        ArrayList<String> unique = new ArrayList();
        Object[] objects = tokenize(sequence, delimitatori).toArray();
        for(Object o : objects){
            if(!unique.contains(o))
                unique.add((String)o);
        }

        return unique;
    }


    /**
     * Returns true if an integer is even. Returns false if an integer is odd.
     *
     */
    public static boolean isEven(int value) {
        // For negative odd values the remainder is -1, not 1, so they still count as odd; for
        // example, -3 % 2 is -1.
        return (value%2)==0;
    }



}
